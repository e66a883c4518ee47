/*
 * Pins how window insets reach web screens: statusBarInsetCssPx turns the top inset into CSS
 * pixels, and applyWebInsets pads a view and reports that value. The insets are built by hand, so
 * each case can set the visible status bar, its height ignoring visibility, and the display cutout
 * separately.
 */
package pl.bralavel.events

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebInsetsTest {
    private fun insets(status: Int, cutout: Insets = Insets.NONE, ignoringVisibility: Int = status) = WindowInsetsCompat.Builder()
        .setInsets(Type.statusBars(), Insets.of(0, status, 0, 0))
        .setInsetsIgnoringVisibility(Type.statusBars(), Insets.of(0, ignoringVisibility, 0, 0))
        .setInsets(Type.displayCutout(), cutout)
        .build()

    @Test fun statusBarInsetIsTheLargestTopInCssPx() {
        // 96 / 3 gives 32. A hidden bar still counts at its ignoring-visibility height, 90 / 3 =
        // 30. A 120 px cutout beats a 90 px bar, giving 40.
        assertEquals(32f, statusBarInsetCssPx(insets(96), 3f), 0f)
        assertEquals(30f, statusBarInsetCssPx(insets(0, ignoringVisibility = 90), 3f), 0f)
        assertEquals(40f, statusBarInsetCssPx(insets(90, Insets.of(0, 120, 0, 0)), 3f), 0f)
    }

    @Test fun insetsAddToTheInitialPaddingOnceAndLeaveTheBottom() {
        listOf(true, false).forEach { padTop ->
            val view = View(RuntimeEnvironment.getApplication()).apply { setPadding(1, 2, 3, 4) }
            var top = -1f
            applyWebInsets(view, padTop) { top = it }
            repeat(2) { ViewCompat.dispatchApplyWindowInsets(view, insets(30, Insets.of(10, 0, 20, 50))) }
            val padding = listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
            // Left is 1 + 10 and right is 3 + 20 from the cutout, and top is 2 + 30 only when
            // padTop. Bottom keeps its 4 despite the 50 px cutout, and two dispatches still add
            // the insets only once.
            assertEquals(listOf(11, if (padTop) 32 else 2, 23, 4), padding)
            assertEquals(30f / view.resources.displayMetrics.density, top, 0f)
        }
    }
}
