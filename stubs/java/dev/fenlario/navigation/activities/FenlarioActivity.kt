// Stands in for the dev.fenlario activity: creates one navigator per configuration as soon as the
// content holds the configuration's host view (also after recreation, when the restored fragments
// are kept and the start location is not routed again).
package dev.fenlario.navigation.activities

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import dev.fenlario.navigation.navigator.Navigator
import dev.fenlario.navigation.navigator.NavigatorConfiguration

abstract class FenlarioActivity : AppCompatActivity() {
    private val navigators = mutableMapOf<String, Navigator>()

    abstract fun navigatorConfigurations(): List<NavigatorConfiguration>

    fun navigator(name: String): Navigator = navigators.getValue(name)

    override fun onContentChanged() {
        super.onContentChanged()
        for (configuration in navigatorConfigurations()) {
            if (configuration.name in navigators || findViewById<View>(configuration.navigatorHostId) == null) continue
            // Registered before it starts: a started destination asks the activity for its navigator.
            Navigator(this, configuration).also { navigators[configuration.name] = it }.start()
        }
    }
}
