// Stands in for the dev.fenlario configuration entry point: holds the path configuration that
// routes read.
package dev.fenlario.core.config

import android.content.Context
import dev.fenlario.core.turbo.config.PathConfiguration

object Fenlario {
    var pathConfiguration = PathConfiguration(emptyList())
        private set

    fun loadPathConfiguration(context: Context, location: PathConfiguration.Location) {
        pathConfiguration = PathConfiguration.load(context, location)
    }
}
