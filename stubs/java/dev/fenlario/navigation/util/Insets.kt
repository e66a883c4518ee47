// Stands in for the dev.fenlario view helpers.
package dev.fenlario.navigation.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

// Pads the view's bottom by the keyboard's inset; the insets pass on to its children unconsumed.
fun View.applyDefaultImeWindowInsets() {
    val initialBottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, initialBottom + ime.bottom)
        insets
    }
}
