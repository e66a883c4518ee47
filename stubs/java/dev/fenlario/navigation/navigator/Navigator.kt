// Stands in for the dev.fenlario navigator: routes locations to the destinations of the path
// configuration in its host view, with one web session shared by its web destinations.
package dev.fenlario.navigation.navigator

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.turbo.config.context
import dev.fenlario.core.turbo.config.presentation
import dev.fenlario.core.turbo.config.uri
import dev.fenlario.core.turbo.nav.Presentation
import dev.fenlario.core.turbo.nav.PresentationContext
import dev.fenlario.core.turbo.session.Session
import dev.fenlario.core.turbo.visit.VisitAction
import dev.fenlario.core.turbo.visit.VisitOptions
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.config.fragmentDestination
import dev.fenlario.navigation.fragments.FenlarioFragment
import dev.fenlario.navigation.fragments.FenlarioWebFragment
import dev.fenlario.navigation.routing.Router

// Argument keys of a destination: its location, visit action and navigator.
internal const val ARG_LOCATION = "fenlario_location"
internal const val ARG_ACTION = "fenlario_action"
internal const val ARG_NAVIGATOR = "fenlario_navigator"

data class NavigatorConfiguration(
    val name: String,
    val startLocation: String,
    val navigatorHostId: Int,
)

class Navigator(private val activity: FenlarioActivity, val configuration: NavigatorConfiguration) {
    val session = Session(activity)
    private val fragmentManager get() = activity.supportFragmentManager

    // The destination on top: the last added one of this navigator (a modal one over the host's).
    val currentDestination: FenlarioFragment?
        get() = fragmentManager.fragments.lastOrNull {
            it is FenlarioFragment && !it.isRemoving && it.arguments?.getString(ARG_NAVIGATOR) == configuration.name
        } as FenlarioFragment?

    init {
        // A destination uncovered by Back or a closed modal takes the web view back.
        fragmentManager.addOnBackStackChangedListener {
            (currentDestination as? FenlarioWebFragment)
                ?.takeIf { it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
                ?.attachWebView()
        }
    }

    internal fun start() {
        if (fragmentManager.findFragmentById(configuration.navigatorHostId) == null) route(configuration.startLocation)
    }

    // A modal rule shows the destination as a dialog over the others. REPLACE (as action or
    // presentation) takes the place of the current destination; a push from a modal one closes it.
    fun route(location: String, options: VisitOptions = VisitOptions(), bundle: Bundle? = null) {
        val properties = Fenlario.pathConfiguration.properties(location)
        val current = currentDestination
        val proposal = VisitProposal(location, options, bundle, properties)
        if ((current as? FenlarioWebFragment)?.customRouteDecision(proposal) == Router.Decision.CANCEL) return
        current?.onBeforeNavigation()

        val destination = Fenlario.fragmentDestination(properties.uri)
        val fragment = fragmentManager.fragmentFactory.instantiate(activity.classLoader, destination.java.name)
        fragment.arguments = Bundle().apply {
            bundle?.let(::putAll)
            putString(ARG_LOCATION, location)
            putString(ARG_ACTION, options.action.name)
            putString(ARG_NAVIGATOR, configuration.name)
        }
        val modal = properties.context == PresentationContext.MODAL
        val replace = options.action == VisitAction.REPLACE || properties.presentation == Presentation.REPLACE
        val pop = (replace || (current?.showsDialog == true && !modal)) && fragmentManager.backStackEntryCount > 0
        if (pop) fragmentManager.popBackStack()
        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)
        if (modal || (current != null && (!replace || pop))) transaction.addToBackStack(location)
        if (modal) {
            (fragment as DialogFragment).show(transaction, location)
        } else {
            transaction.replace(configuration.navigatorHostId, fragment).commit()
        }
        fragmentManager.executePendingTransactions()
    }
}
