/*
 * Measures and lays out EventMetadataColumn and FloatingEventCard with fixed-size children,
 * checking where the children land and how high the card may grow.
 */
package pl.bralavel.events

import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardViewsTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
    private fun <T : LinearLayout> T.withChildren(vararg heights: Int) = apply {
        orientation = LinearLayout.VERTICAL
        heights.forEach { addView(View(context), LinearLayout.LayoutParams(50, it)) }
    }

    /**
     * The hidden child inserted at index 1 checks that GONE views take no space. With padding 10
     * in a height of 300 and heights 50, 50 and 100, the 80 spare pixels split into two gaps of
     * 40, giving tops 10, 100 and 190. A single child of 100 is centred at (300 - 100) / 2 = 100.
     */
    private fun tops(distribute: Boolean, vararg heights: Int) = EventMetadataColumn(context).withChildren(*heights).run {
        setPadding(0, 10, 0, 10)
        addView(View(context).apply { visibility = View.GONE }, 1, LinearLayout.LayoutParams(50, 30))
        distributeVertically = distribute
        measure(exactly(100), exactly(300))
        layout(0, 0, 100, 300)
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }.map { it.top }
    }

    @Test fun metadataColumnSpreadsVisibleChildren() {
        assertEquals(listOf(10, 100, 190), tops(true, 50, 50, 100))
        assertEquals(listOf(100), tops(true, 100))
        assertEquals(listOf(10, 60, 110), tops(false, 50, 50, 100))
    }

    @Test fun floatingCardIsAtMostTwoThirdsHigh() {
        // Two thirds of the exact height of 1800 is 1200, so a child 2000 high is cut to 1200,
        // while one 300 high keeps its own height.
        val card = FloatingEventCard(context).withChildren(2000)
        card.measure(exactly(600), exactly(1800))
        assertEquals(1200, card.measuredHeight)
        val short = FloatingEventCard(context).withChildren(300)
        short.measure(exactly(600), exactly(1800))
        assertEquals(300, short.measuredHeight)
    }
}
