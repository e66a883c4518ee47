/*
 * Sizes itself in onMeasure and places its children in onLayout by the same wrapping rule, so the
 * two passes must stay in step. A child stays on the current row unless it is not the first child
 * there and its right edge would pass the content width. Both passes skip GONE children but keep
 * INVISIBLE ones. onLayout reads only measuredWidth and measuredHeight, so it relies on onMeasure
 * having run first.
 */
package pl.bralavel.events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * Lays its children out left to right, wrapping to a new row when the next child does not fit,
 * with a 6 dp gap between children and between rows.
 */
class ScreeningGrid @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {
    private val gap = (6 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // With an UNSPECIFIED width nothing ever wraps, and all children share one row.
        val limit = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var rowHeight = 0
        var height = 0
        var width = 0
        visibleChildren().forEach { child ->
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // A child that does not fit after another one starts the next row.
            if (x > 0 && x + child.measuredWidth > limit) {
                height += rowHeight + gap
                x = 0
                rowHeight = 0
            }
            x += child.measuredWidth
            width = max(width, x)
            // The gap is added only after the width is recorded, so the widest row never counts a
            // trailing gap. With gap 6 and limit 100, children 60, 30 and 30 give x = 66, then 66
            // + 30 = 96, which fits; the third starts at 102, so 102 + 30 wraps it.
            x += gap
            rowHeight = max(rowHeight, child.measuredHeight)
        }
        height += rowHeight
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The right content edge in this view's own coordinates. Because x starts at paddingLeft,
        // this is the measure-pass test shifted by the left padding.
        val limit = right - left - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        visibleChildren().forEach { child ->
            if (x > paddingLeft && x + child.measuredWidth > limit) {
                y += rowHeight + gap
                x = paddingLeft
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = max(rowHeight, child.measuredHeight)
        }
    }

    private fun visibleChildren() = (0 until childCount).map(::getChildAt).filter { it.visibility != View.GONE }
}
