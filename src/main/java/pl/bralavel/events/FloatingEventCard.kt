package pl.bralavel.events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class FloatingEventCard @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
  // Limits the card to at most two thirds of the available height.
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // A 1800px limit becomes 1200px; AT_MOST lets shorter content stay shorter.
    val maximum = View.MeasureSpec.getSize(heightMeasureSpec) * 2 / 3
    super.onMeasure(
      widthMeasureSpec,
      View.MeasureSpec.makeMeasureSpec(maximum, View.MeasureSpec.AT_MOST),
    )
  }
}
