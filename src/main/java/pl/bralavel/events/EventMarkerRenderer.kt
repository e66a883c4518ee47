package pl.bralavel.events

import android.graphics.Point
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/** Groups locations that have events by their exact coordinates (negative zero counts as zero). */
fun markerGroups(locations: List<EventLocation>): Map<Pair<Double, Double>, List<EventLocation>> =
  locations
    .filter { it.events.isNotEmpty() }
    .groupBy { Pair(it.latitude.takeUnless { value -> value == 0.0 } ?: 0.0, it.longitude.takeUnless { value -> value == 0.0 } ?: 0.0) }

private fun Pair<Double, Double>.position(): LatLng = LatLng(first, second)

/** Screen offsets of the spider legs around a shared point; two legs use a fixed layout, more are spread on a circle. */
fun spiderOffsets(count: Int, density: Float): List<Point> {
  if (count == 2) return listOf(Point((24 * density).roundToInt(), (-56 * density).roundToInt()), Point((48 * density).roundToInt(), (32 * density).roundToInt()))
  // Radius is at least 64 dp and grows 18 dp per leg, e.g. 5 legs give 90 dp.
  val radius = max(64.0, 18.0 * count) * density
  return (0 until count).map { index ->
    val angle = (index * 2 * PI / count) - PI / 2 + PI / (count * 2)
    Point((cos(angle) * radius).roundToInt(), (sin(angle) * radius).roundToInt())
  }
}

/** Moves the whole spread onto the screen when it fits there, keeping an icon-sized margin. */
fun spiderScreenPoints(origin: Point, offsets: List<Point>, screen: Point, density: Float): List<Point> {
  if (offsets.isEmpty()) return emptyList()
  val icon = 32f * density
  var xShift = 0f
  var yShift = 0f
  val xs = offsets.map { origin.x + it.x }
  // The fit check keeps the lower bound from exceeding the upper, so coerceIn cannot throw; the
  // shift stays 0 unless the spread crosses a margin.
  if (screen.x > 0 && xs.max() - xs.min() <= screen.x - icon * 2) xShift = 0f.coerceIn(icon - xs.min(), screen.x - icon - xs.max())
  val ys = offsets.map { origin.y + it.y }
  if (screen.y > 0 && ys.max() - ys.min() <= screen.y - icon * 2) yShift = 0f.coerceIn(icon - ys.min(), screen.y - icon - ys.max())
  return offsets.map { Point(origin.x + it.x + xShift.roundToInt(), origin.y + it.y + yShift.roundToInt()) }
}

private fun spiderLabelLeftOverlaps(
  points: List<Point>,
  point: Point,
  halfIcon: Float,
  reach: Float,
  measuringLeft: Boolean,
): Int = points.count {
  abs(it.y - point.y) < halfIcon * 2 &&
    if (measuringLeft) it.x < point.x && it.x > point.x - reach - halfIcon
    else it.x > point.x && it.x < point.x + reach + halfIcon
}

fun spiderLabelLeft(point: Point, reach: Float, halfIcon: Float, others: List<Point>, screen: Point): Boolean {
  val availableRight = screen.x - point.x
  val availableLeft = point.x
  // Flip left only when the label plus 8 px misses the right edge and the left side has more room.
  if (screen.x > 0 && availableRight < reach + 8 && availableLeft > availableRight) return true
  if (screen.x > 0 && availableLeft < reach + 8) return false
  // Ties keep the label on the right.
  return spiderLabelLeftOverlaps(others, point, halfIcon, reach, measuringLeft = true) <
    spiderLabelLeftOverlaps(others, point, halfIcon, reach, measuringLeft = false)
}
