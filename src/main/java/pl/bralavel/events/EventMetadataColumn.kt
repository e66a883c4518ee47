/*
 * Lays out children as a plain LinearLayout, then, when distributeVertically is set, moves each
 * visible child vertically so leftover height becomes equal gaps between children, or centers a
 * lone child.
 */
package pl.bralavel.events

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class EventMetadataColumn @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var distributeVertically = false
        set(value) {
            // Skipping an unchanged value avoids a needless layout pass.
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!distributeVertically) return
        val children = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
        if (children.isEmpty()) return
        val childHeight = children.sumOf { child ->
            val params = child.layoutParams as LayoutParams
            child.measuredHeight + params.topMargin + params.bottomMargin
        }
        val available = (height - paddingTop - paddingBottom - childHeight).coerceAtLeast(0)
        // Example: height 100, no padding and three children using 70 leave 30, so each gap is 15.
        val gap = if (children.size > 1) available.toFloat() / (children.size - 1) else 0f
        var cursor = paddingTop + if (children.size == 1) available / 2f else 0f
        children.forEach { child ->
            val params = child.layoutParams as LayoutParams
            cursor += params.topMargin
            // The move is relative to where super placed the child, so horizontal position is
            // kept.
            val delta = cursor.toInt() - child.top
            child.offsetTopAndBottom(delta)
            cursor += child.measuredHeight + params.bottomMargin + gap
        }
    }
}
