// Stands in for the dev.fenlario destination registry: fragment classes found by the uri of their
// deep-link annotation, and the default for a uri that none has.
package dev.fenlario.navigation.config

import android.net.Uri
import androidx.fragment.app.Fragment
import dev.fenlario.core.config.Fenlario
import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink
import kotlin.reflect.KClass

private val registered = mutableMapOf<String, KClass<out Fragment>>()
private var defaultDestination: KClass<out Fragment>? = null

var Fenlario.defaultFragmentDestination: KClass<out Fragment>
    get() = checkNotNull(defaultDestination) { "No default fragment destination set" }
    set(value) {
        defaultDestination = value
    }

fun Fenlario.registerFragmentDestinations(vararg destinations: KClass<out Fragment>) {
    for (destination in destinations) {
        val deepLink = requireNotNull(destination.java.getAnnotation(FenlarioDestinationDeepLink::class.java)) {
            "${destination.java.name} has no @FenlarioDestinationDeepLink"
        }
        registered[deepLink.uri] = destination
    }
}

internal fun Fenlario.fragmentDestination(uri: Uri?): KClass<out Fragment> =
    registered[uri?.toString()] ?: defaultFragmentDestination
