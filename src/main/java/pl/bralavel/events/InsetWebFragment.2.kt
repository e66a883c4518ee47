package pl.bralavel.events

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Largest of the visible status bar, the status bar ignoring visibility and the display cutout, in
 * CSS px. Ignoring visibility keeps the value when the bar is hidden. Example: 96 px at density
 * 3.0 gives 32.
 */
internal fun statusBarInsetCssPx(insets: WindowInsetsCompat, density: Float): Float =
    maxOf(
        insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
        insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()).top,
        insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top,
    ) / density

// Sets the --native-status-bar-inset CSS variable once the document is ready.
internal fun statusBarInsetScript(cssPx: Float): String =
    """
    (() => {
        const apply = () => {
            if (!document.documentElement || location.href === "about:blank") {
                return { status: "document-not-ready", readyState: document.readyState };
            }
            document.documentElement.style.setProperty("--native-status-bar-inset", "${cssPx}px");
            return { status: "applied", cssPx: $cssPx, readyState: document.readyState,
                value: document.documentElement.style.getPropertyValue("--native-status-bar-inset") };
        };
        if (document.readyState === "loading") {
            document.addEventListener("DOMContentLoaded", apply, { once: true });
            return { status: "document-loading", readyState: document.readyState };
        }
        return apply();
    })()
""".trimIndent()

/**
 * Adds status bar and cutout insets to the view's own padding. Bottom padding is never changed.
 */
internal fun applyWebInsets(
    view: View,
    padTop: Boolean = true,
    onTopInset: (Float) -> Unit = {},
) {
    // Captured once so that repeated inset dispatches replace the added padding instead of
    // stacking it.
    val initialLeft = view.paddingLeft
    val initialTop = view.paddingTop
    val initialRight = view.paddingRight
    val initialBottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        applyInsets(view, onTopInset, initialLeft, initialTop, padTop, initialRight, initialBottom, insets)
        insets
    }
    // An attached view may already have insets, so they are applied now and a fresh dispatch is
    // requested.
    if (view.isAttachedToWindow) {
        ViewCompat.getRootWindowInsets(view)?.let { insets ->
            applyInsets(view, onTopInset, initialLeft, initialTop, padTop, initialRight, initialBottom, insets)
        }
        ViewCompat.requestApplyInsets(view)
        return
    }
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(attachedView: View) {
            // Removed on the first attach so this setup runs only once.
            view.removeOnAttachStateChangeListener(this)
            ViewCompat.getRootWindowInsets(attachedView)?.let { insets ->
                applyInsets(
                    view, onTopInset, initialLeft, initialTop, padTop, initialRight, initialBottom, insets
                )
            }
            ViewCompat.requestApplyInsets(attachedView)
        }

        override fun onViewDetachedFromWindow(attachedView: View) = Unit
    })
}

private fun applyInsets(
    view: View,
    onTopInset: (Float) -> Unit,
    initialLeft: Int,
    initialTop: Int,
    padTop: Boolean,
    initialRight: Int,
    initialBottom: Int,
    compat: WindowInsetsCompat,
) {
    val insets = compat.getInsets(
        WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    onTopInset(statusBarInsetCssPx(compat, view.resources.displayMetrics.density))
    // With padTop false, the top is left to the page, which gets the inset through onTopInset.
    view.setPadding(
        initialLeft + insets.left,
        initialTop + if (padTop) insets.top else 0,
        initialRight + insets.right,
        initialBottom,
    )
}
