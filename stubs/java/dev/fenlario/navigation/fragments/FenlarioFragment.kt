// Stands in for the dev.fenlario destination fragment. It is a DialogFragment so that a modal route
// can show it as a dialog; added to the host container it is a plain fragment.
package dev.fenlario.navigation.fragments

import androidx.fragment.app.DialogFragment
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.navigator.ARG_NAVIGATOR
import dev.fenlario.navigation.navigator.Navigator

open class FenlarioFragment : DialogFragment() {
    val navigator: Navigator
        get() = (requireActivity() as FenlarioActivity).navigator(requireNotNull(requireArguments().getString(ARG_NAVIGATOR)))

    // Called on the current destination before another destination takes over.
    open fun onBeforeNavigation() {}
}
