// Stands in for the dev.fenlario path configuration: rules read from an asset JSON file,
// {"rules": [{"patterns": ["regex", ...], "properties": {"uri": ..., "context": ..., ...}}]},
// whose patterns are searched in a location's path; later matching rules override earlier ones.
package dev.fenlario.core.turbo.config

import android.content.Context
import android.net.Uri
import dev.fenlario.core.turbo.nav.Presentation
import dev.fenlario.core.turbo.nav.PresentationContext
import java.net.URI
import org.json.JSONObject

class PathConfiguration internal constructor(private val rules: List<Rule>) {
    data class Location(val assetFilePath: String)

    internal class Rule(val patterns: List<Regex>, val properties: Map<String, Any>)

    fun properties(location: String): Map<String, Any> {
        val path = runCatching { URI(location).rawPath }.getOrNull() ?: location
        val properties = mutableMapOf<String, Any>()
        rules.filter { rule -> rule.patterns.any { it.containsMatchIn(path) } }
            .forEach { properties.putAll(it.properties) }
        return properties
    }

    companion object {
        fun load(context: Context, location: Location): PathConfiguration {
            val text = context.assets.open(location.assetFilePath).bufferedReader().use { it.readText() }
            val rules = JSONObject(text).getJSONArray("rules")
            return PathConfiguration((0 until rules.length()).map { index ->
                val rule = rules.getJSONObject(index)
                val patterns = rule.getJSONArray("patterns")
                val properties = rule.getJSONObject("properties")
                Rule(
                    (0 until patterns.length()).map { Regex(patterns.getString(it)) },
                    properties.keys().asSequence().associateWith { properties.get(it) },
                )
            })
        }
    }
}

val Map<String, Any>.uri: Uri?
    get() = (this["uri"] as? String)?.let(Uri::parse)

val Map<String, Any>.context: PresentationContext
    get() = enumProperty("context", PresentationContext.DEFAULT)

val Map<String, Any>.presentation: Presentation
    get() = enumProperty("presentation", Presentation.DEFAULT)

// Matches the property's string to an enum name ignoring case; missing or unknown gives default.
private inline fun <reified T : Enum<T>> Map<String, Any>.enumProperty(key: String, default: T): T =
    enumValues<T>().firstOrNull { it.name.equals(this[key] as? String, ignoreCase = true) } ?: default
