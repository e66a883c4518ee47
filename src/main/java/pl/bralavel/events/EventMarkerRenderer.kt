/*
 * Groups event locations that share exact coordinates into one map marker and, when a group with
 * several places is tapped, fans it out into dashed "spider" legs, each ending in a labelled
 * marker for one place. Top-level helpers do the layout math in screen pixels: the leg offsets, a
 * shift that keeps the whole spread on screen, and which side of its icon each label goes. The
 * renderer keeps the group markers, the legs of the single open group, the current selection and a
 * cache of icons. render reconciles the markers with new data, the map listeners expand, collapse
 * and select, and an animator moves the legs and fades their labels through positionLegs. dispose
 * detaches the listeners and removes every marker it added.
 */
package pl.bralavel.events

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Point
import android.view.animation.DecelerateInterpolator
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** Groups locations that have events by their exact coordinates (negative zero counts as zero). */
fun markerGroups(locations: List<EventLocation>): Map<Pair<Double, Double>, List<EventLocation>> =
  locations
    .filter { it.events.isNotEmpty() }
    .groupBy { Pair(it.latitude.takeUnless { value -> value == 0.0 } ?: 0.0, it.longitude.takeUnless { value -> value == 0.0 } ?: 0.0) }

/**
 * Rebuilds the map position from a group key so the markers sit exactly on the grouped
 * coordinates.
 */
private fun position(key: Pair<Double, Double>): LatLng = LatLng(key.first, key.second)

/** Screen offsets of the spider legs around a shared point; two legs use a fixed layout, more are spread on a circle. */
fun spiderOffsets(count: Int, density: Float): List<Point> {
  // Two legs use hand-placed offsets in dp that are scaled to pixels. At density 2 this gives (48,
  // -112) and (96, 64), one up and to the right, one down and to the right.
  if (count == 2) return listOf(Point((24 * density).roundToInt(), (-56 * density).roundToInt()), Point((48 * density).roundToInt(), (32 * density).roundToInt()))
  // The radius grows with the leg count but never drops below 64 dp. Three legs get 64 dp, and
  // five legs get 90 dp.
  val radius = max(64.0, 18.0 * count) * density
  // Angles start at the top (-π/2) plus half a step, so no leg points straight up. For three legs
  // the angles are -60°, 60° and 180°. Zero legs give an empty list, and one leg points right at
  // angle 0.
  return (0 until count).map { index ->
    val angle = (index * 2 * PI / count) - PI / 2 + PI / (count * 2)
    // Screen y grows downward, so a negative sine places the leg above the centre. At density 1,
    // the three-leg case gives (32, -55), (32, 55) and (-64, 0).
    Point((cos(angle) * radius).roundToInt(), (sin(angle) * radius).roundToInt())
  }
}

/** Moves the whole spread onto the screen when it fits there, keeping an icon-sized margin. */
fun spiderScreenPoints(origin: Point, offsets: List<Point>, screen: Point, density: Float): List<Point> {
  if (offsets.isEmpty()) return emptyList()
  // The margin kept from each screen edge is 32 dp, in pixels.
  val icon = 32f * density
  var xShift = 0f
  var yShift = 0f
  val xs = offsets.map { origin.x + it.x }
  // The shift is applied only when the spread's width fits inside the margins. That same check
  // keeps the lower bound of coerceIn at or below the upper bound, so coerceIn cannot throw. A
  // zero-sized screen, which is what the default viewport gives, means no shift. Example: width
  // 1080, margin 64, xs from 20 to 300 give bounds 44 and 716, so 0 becomes 44 and the spread
  // moves right by 44 px.
  if (screen.x > 0 && xs.max() - xs.min() <= screen.x - icon * 2) xShift = 0f.coerceIn(icon - xs.min(), screen.x - icon - xs.max())
  val ys = offsets.map { origin.y + it.y }
  // Vertical counterpart of the horizontal fit, using the same rule.
  if (screen.y > 0 && ys.max() - ys.min() <= screen.y - icon * 2) yShift = 0f.coerceIn(icon - ys.min(), screen.y - icon - ys.max())
  // The unrounded shifts are rounded once and added to every point, so the legs keep their
  // relative layout.
  return offsets.map { Point(origin.x + it.x + xShift.roundToInt(), origin.y + it.y + yShift.roundToInt()) }
}

/**
 * Counts the points that a label of length reach would run into on one side. A point counts if it
 * lies within two half-icons vertically and, horizontally, between this point and reach plus a
 * half-icon on the measured side.
 */
private fun spiderLabelLeftOverlaps(
  points: List<Point>,
  point: Point,
  halfIcon: Float,
  reach: Float,
  measuringLeft: Boolean,
): Int = points.count {
  // The vertical band is one icon tall in each direction, so rows that are clearly apart never
  // count.
  abs(it.y - point.y) < halfIcon * 2 &&
    if (measuringLeft) it.x < point.x && it.x > point.x - reach - halfIcon
    else it.x > point.x && it.x < point.x + reach + halfIcon
}

/**
 * Returns true when the label should be drawn left of the icon. reach is the label's length
 * measured from the icon centre.
 */
fun spiderLabelLeft(point: Point, reach: Float, halfIcon: Float, others: List<Point>, screen: Point): Boolean {
  val availableRight = screen.x - point.x
  val availableLeft = point.x
  // Near the right edge (less than reach plus 8 px of room) and with more room on the left, the
  // label goes left whatever its neighbours are.
  if (screen.x > 0 && availableRight < reach + 8 && availableLeft > availableRight) return true
  // When the left side is too tight, the label stays right, even if the right side is also tight.
  if (screen.x > 0 && availableLeft < reach + 8) return false
  // Otherwise the label goes left only when strictly fewer neighbours are in the way there, so a
  // tie keeps it on the right.
  return spiderLabelLeftOverlaps(others, point, halfIcon, reach, measuringLeft = true) <
    spiderLabelLeftOverlaps(others, point, halfIcon, reach, measuringLeft = false)
}

/**
 * Renders event markers, grouping places at the same coordinates into one marker that
 * spreads out into separate legs when tapped.
 *
 * Every spread-out location gets its own leg, label and hit target.
 */
internal class EventMarkerRenderer(
    private val map: GoogleMap,
    private val density: Float,
    private val spiderLineColor: Int,
    private val viewport: () -> Point = { Point() },
    private val onLocationSelected: (EventLocation?) -> Unit = {},
) {
    // Key of the group that is currently spread out, or null when none is. Only one group can be
    // open at a time.
    private var expanded: Pair<Double, Double>? = null
    // Zoom at the moment of expanding. The leg circle's radius and the leg layout are valid only
    // at this zoom.
    private var expandedZoom = 0f
    // The marker drawn in its selected style. It can be a group marker or a leg marker.
    private var selected: Marker? = null
    // One entry per coordinate group, keyed the same way as markerGroups.
    private val markers = linkedMapOf<Pair<Double, Double>, Entry>()
    // Legs of the open group, built in the same order as the spider offsets.
    private val legs = mutableListOf<Leg>()
    // Icon descriptors reused by IconKey. Only keys with no label fading in progress are stored,
    // and entries are dropped only in dispose.
    private val icons = linkedMapOf<IconKey, BitmapDescriptor>()
    private var animator: ValueAnimator? = null
    // Interpolation from the centre (0) to the leg targets (1), which positionLegs applies.
    private var expansionProgress = 1f
    // Label fade from 0 to 1, turned into eighths in the leg icon keys.
    private var labelOpacity = 1f
    // True while a collapse animation is running. A tap on a leg during this time reverses it.
    private var collapsing = false
    // Small dot marking the shared point while a group is open.
    private var centerDot: Circle? = null

    // Installs the three map listeners, which replace any listeners set before.
    init {
        // Returning true consumes the tap, so the map's default marker behaviour is skipped.
        // Returning false for markers this renderer does not own leaves the default behaviour in
        // place.
        map.setOnMarkerClickListener { marker ->
            val group = markers.entries.firstOrNull { it.value.marker == marker }
            // Leg markers are not in markers, so they are looked up separately.
            val leg = legs.firstOrNull { it.entry.marker == marker }
            when {
                // A tap on a leg reopens the spread if it was collapsing, then selects that leg's
                // single place.
                leg != null -> {
                    if (collapsing) animateExpansion(true)
                    select(marker); onLocationSelected(leg.entry.locations.single())
                }
                // Not one of this renderer's markers.
                group == null -> return@setOnMarkerClickListener false
                // Tapping the open group toggles it: a collapsing group expands again, and an open
                // one collapses.
                group.key == expanded && group.value.locations.size > 1 -> {
                    select(null); onLocationSelected(null); animateExpansion(collapsing)
                }
                else -> {
                    // An open group is dropped at once before a new one opens, so that only one
                    // spread exists. Tapping a single place collapses the open group with an
                    // animation instead.
                    collapse(group.value.locations.size > 1)
                    if (group.value.locations.size > 1) {
                        select(null); onLocationSelected(null); expand(group.key, group.value)
                    } else {
                        // A group with one place behaves like a plain marker and selects that
                        // place.
                        select(marker); onLocationSelected(group.value.locations.single())
                    }
                }
            }
            true
        }
        // A tap on empty map closes the spread and clears the selection.
        map.setOnMapClickListener { collapse(); select(null); onLocationSelected(null) }
        map.setOnCameraMoveListener {
            if (expanded != null) {
                // The float zoom is compared exactly. A pan keeps the legs attached to the group
                // on screen, while any zoom change closes the spread without animation.
                if (map.cameraPosition.zoom == expandedZoom) positionLegs() else collapse(true)
            }
        }
    }

    // Returns the single place behind a group or leg marker. It is null for groups with several
    // places and for unknown markers.
    fun locationFor(marker: Marker): EventLocation? =
        (markers.values + legs.map { it.entry })
            .firstOrNull { it.marker == marker }?.locations?.singleOrNull()

    // Reconciles the markers with a new list of locations, keeping existing markers where
    // possible.
    fun render(locations: List<EventLocation>) {
        val groups = markerGroups(locations)
        // Close the open group at once when its locations changed.
        expanded?.let { if (markers[it]?.locations != groups[it]) collapse(immediate = true) }
        // Uses the iterator's remove so that entries can be dropped while iterating. A removed
        // marker that was selected is deselected first.
        markers.entries.iterator().run {
            while (hasNext()) {
                val (groupKey, entry) = next()
                if (groupKey !in groups) {
                    if (selected == entry.marker) select(null)
                    entry.marker.remove(); remove()
                }
            }
        }
        // Creates markers for new groups. Existing groups are updated in place, and each property
        // is set only if it changed.
        groups.forEach { (groupKey, members) ->
            val entry = markers[groupKey]
            // Carries the selected state over, so a re-render keeps the highlight.
            val icon = key(members, entry != null && entry.marker == selected)
            if (entry == null) {
                val created = add(position(groupKey), members, icon)
                // addMarker can return null. The group then stays without an entry and is tried
                // again on the next render.
                if (created != null) markers[groupKey] = created
            } else {
                if (entry.icon != icon) {
                    entry.marker.setIcon(icon(icon))
                    entry.icon = icon
                }
                // Lists are compared by data-class equality, so any change in places or events
                // refreshes the title and snippet.
                if (entry.locations != members) {
                    entry.locations = members
                    entry.marker.setTitle(title(members))
                    // The snippet shows the total number of events across all places in the group.
                    entry.marker.setSnippet("Wydarzenia: ${icon.count}")
                }
            }
        }
    }

    // Builds the icon identity for a group. Example: two places with 3 and 2 events give style
    // OTHER, count 5 and aggregate true.
    private fun key(members: List<EventLocation>, active: Boolean): IconKey = IconKey(
        style = if (members.size > 1) EventMarkerStyle.OTHER else EventMarkerStyle.forEvents(members.single().events),
        count = members.sumOf { it.events.size }, selected = active, aggregate = members.size > 1,
    )

    private fun title(members: List<EventLocation>) =
        if (members.size == 1) members.single().name else "Miejsca: ${members.size}"

    // Adds a marker whose anchor sits on the centre of the disc, even when a label pill makes the
    // bitmap wider.
    private fun add(position: LatLng, members: List<EventLocation>, key: IconKey): Entry? {
        val bitmap = bitmap(key)
        // anchorOffset is half the disc bitmap's width in px (56 dp or 44 dp, scaled), matching
        // the size that markerBitmap uses.
        val anchorOffset = if (key.label == null) 0.5f else {
            (if (key.count > 1) 56f else 44f) * density.coerceAtLeast(1f) / 2f
        }
        // Anchor example: scale 2, one event, so offset 44 px. A bitmap 200 px wide anchors at
        // 0.22 with the label on the right, or at 0.78 with the label on the left, where the disc
        // sits at the right end.
        val marker = map.addMarker(MarkerOptions().position(position).title(title(members))
            .snippet("Wydarzenia: ${key.count}").icon(icon(key))
            .anchor(if (key.label == null) 0.5f else if (key.left) 1f - anchorOffset / bitmap.width else anchorOffset / bitmap.width, 0.5f))
        // The bitmap width is kept for later anchor changes in positionLegs.
        return marker?.let { Entry(it, members, key, bitmap.width) }
    }

    // Opens a group: hides its marker and adds a centre dot, plus one leg marker and line per
    // place, all starting at the centre.
    private fun expand(groupKey: Pair<Double, Double>, group: Entry) {
        val center = position(groupKey)
        // Progress and label opacity start at 0, so the animation grows the legs out of the shared
        // point.
        expanded = groupKey; expandedZoom = map.cameraPosition.zoom; expansionProgress = 0f; labelOpacity = 0f
        collapsing = false; group.marker.isVisible = false
        val offsets = spiderOffsets(group.locations.size, density)
        // Web Mercator ground resolution in metres per pixel at this latitude and zoom. It turns
        // the 3.5-dp dot into a circle radius in metres. Example: latitude 0 and zoom 15 give
        // about 4.78 m, so at density 2 the radius is about 33 m. This holds only at the expand
        // zoom, which is why a zoom change closes the spread.
        val metersPerPixel = 156543.03392 * cos(Math.toRadians(center.latitude)) /
            2.0.pow(expandedZoom.toDouble())
        centerDot = map.addCircle(CircleOptions().center(center).radius(3.5 * density * metersPerPixel)
            .fillColor(EventMarkerStyle.OTHER.color).strokeColor(0xEEFFFFFF.toInt()).strokeWidth(density)
            .zIndex(1f).clickable(false))
        group.locations.forEachIndexed { index, location ->
            val offset = offsets[index]
            // Each leg starts with its label on the right and fully transparent (opacity 0).
            // positionLegs picks the side later.
            val key = key(listOf(location), false).copy(label = location.name, left = false, labelOpacity = 0)
            // A leg whose marker could not be added is skipped, and its place gets no leg.
            val entry = add(center, listOf(location), key) ?: return@forEachIndexed
            // Drawn above the group markers, which are at 0 or 1.
            entry.marker.zIndex = 2f
            // The line starts with both ends at the centre. positionLegs then moves its outer end.
            val line = map.addPolyline(PolylineOptions().add(center, center).width(1.1f * density)
                .color(spiderLineColor).pattern(listOf(Dash(5f * density), Gap(4f * density)))
                .geodesic(false))
            legs.add(Leg(entry, line, offset))
        }
        positionLegs(); animateExpansion(true)
    }

    // Places every leg for the current progress and camera. It also flips a label's side or
    // updates its fade when that changed.
    private fun positionLegs() {
        val key = expanded ?: return
        val center = position(key)
        val projection = map.projection
        val centerPoint = projection.toScreenLocation(center)
        val screen = viewport()
        val targetPoints = spiderScreenPoints(centerPoint, legs.map { it.offset }, screen, density)
        legs.forEachIndexed { index, leg ->
            val entry = leg.entry
            val target = targetPoints[index]
            // Half the disc width in px, which is the distance from the anchor to the disc's edge.
            val anchorOffset = (if (entry.icon.count > 1) 28f else 22f) * density.coerceAtLeast(1f)
            // The label's reach from the disc centre: the rest of the disc, the gap and the pill.
            val labelWidth = entry.width - anchorOffset
            val obstacles = targetPoints.filterIndexed { obstacleIndex, _ -> obstacleIndex != index }
            val left = spiderLabelLeft(target, labelWidth, anchorOffset, obstacles, screen)
            // Opacity is stored in eighths, so a fade uses at most nine icon variants. Example:
            // 0.45 × 8 = 3.6, which rounds to 4.
            val nextKey = entry.icon.copy(left = left, labelOpacity = (labelOpacity * 8f).roundToInt())
            if (entry.icon != nextKey) {
                val directionChanged = entry.icon.left != left
                entry.icon = nextKey
                entry.marker.setIcon(icon(nextKey))
                // The disc moves to the other end of the bitmap when the label side flips, so the
                // anchor moves with it.
                if (directionChanged) {
                    entry.marker.setAnchor(if (left) 1f - anchorOffset / entry.width
                    else anchorOffset / entry.width, 0.5f)
                }
            }
            // Interpolates in screen space. Example: centre (500, 500), target (564, 500) and
            // progress 0.5 give (532, 500).
            val midpoint = Point(
                (centerPoint.x + (target.x - centerPoint.x) * expansionProgress).roundToInt(),
                (centerPoint.y + (target.y - centerPoint.y) * expansionProgress).roundToInt(),
            )
            // When fully collapsed, use the exact group coordinates instead of a projected point.
            val markerPosition = if (expansionProgress == 0f) center else projection.fromScreenLocation(midpoint)
            entry.marker.position = markerPosition
            // The dashed line always runs from the group point to the leg's current position.
            leg.line.points = listOf(center, markerPosition)
        }
    }

    // Animates towards open (true) or closed (false) from the current progress. A reversal in
    // mid-animation therefore continues smoothly instead of jumping.
    private fun animateExpansion(expand: Boolean) {
        if (expanded == null) return
        // cancel triggers onAnimationEnd, so the listeners are removed first. Otherwise a
        // cancelled collapse would still remove the legs.
        cancelAnimation()
        collapsing = !expand
        // The animator runs from 0 to 1 and is mapped onto the range from the current values to
        // end.
        val start = expansionProgress; val labelStart = labelOpacity; val end = if (expand) 1f else 0f
        val interpolator = DecelerateInterpolator()
        val animation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (expand) 220L else 180L
            this.interpolator = interpolator
            addUpdateListener {
                // as binds tighter than *, so the animated fraction is cast before it is
                // multiplied.
                expansionProgress = start + (end - start) * it.animatedValue as Float
                // Linear time fraction, kept separate from the decelerated fraction that moves the
                // legs.
                val linear = (it.currentPlayTime.toFloat() / duration).coerceIn(0f, 1f)
                // When opening, labels fade in only during the last 55% of the time. When closing,
                // they fade out during the first half. Example: opening at linear 0.725 gives a
                // fade of 0.5 before deceleration.
                val fade = if (expand) ((linear - .45f) / .55f).coerceIn(0f, 1f) else (linear / .5f).coerceIn(0f, 1f)
                labelOpacity = labelStart + (end - labelStart) * interpolator.getInterpolation(fade); positionLegs()
            }
            addListener(object : AnimatorListenerAdapter() {
                // Snaps to the exact end values. A finished collapse then removes the legs and
                // shows the group marker again.
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                    expansionProgress = end; labelOpacity = end; positionLegs()
                    if (!expand) removeExpanded()
                }
            })
        }
        animator = animation
        animation.start()
    }

    private fun cancelAnimation() {
        // Listeners are removed before cancel, for the reason given in animateExpansion.
        animator?.removeAllUpdateListeners(); animator?.removeAllListeners(); animator?.cancel(); animator = null
    }

    // Closes the open group, either at once or animated. It does nothing when no group is open.
    private fun collapse(immediate: Boolean = false) {
        if (expanded == null) return
        // A selected leg is deselected through select so that its icon is restyled before the leg
        // goes away.
        if (legs.any { it.entry.marker == selected }) select(null)
        if (immediate) { cancelAnimation(); removeExpanded(); return }
        // A collapse that is already running is left alone rather than restarted.
        if (!collapsing) animateExpansion(false)
    }

    private fun removeExpanded() {
        // Only the reference is cleared, because the selected leg marker is removed just below.
        if (legs.any { it.entry.marker == selected }) selected = null
        legs.forEach { it.entry.marker.remove(); it.line.remove() }
        legs.clear()
        centerDot?.remove(); centerDot = null
        // Shows the group marker again now that its legs are gone.
        expanded?.let { markers[it] }?.marker?.isVisible = true
        expanded = null; collapsing = false
    }

    // Selects the marker that shows exactly this place, matched by identity(). Legs are checked
    // before group markers. A null or unmatched location clears the selection.
    fun selectLocation(location: EventLocation?) {
        (legs.map { it.entry } + markers.values)
            .firstOrNull { entry ->
                location != null && entry.locations.singleOrNull()?.identity() == location.identity()
            }
            ?.marker
            .let(::select)
    }

    // Restyles only the previously selected marker and the newly selected one, then records the
    // new selection.
    private fun select(marker: Marker?) {
        if (selected == marker) return
        val previous = selected; selected = marker
        (markers.values + legs.map { it.entry })
            .filter { it.marker == previous || it.marker == marker }
            .forEach {
                val on = it.marker == marker
                it.icon = it.icon.copy(selected = on)
                it.marker.setIcon(icon(it.icon))
                // Stacking order: selected labelled leg 3, labelled leg 2, selected plain marker
                // 1, other markers 0.
                it.marker.zIndex = when {
                    on && it.icon.label != null -> 3f
                    it.icon.label != null -> 2f
                    on -> 1f
                    else -> 0f
                }
            }
    }

    // Turns the stored eighths back into an opacity from 0 to 1 for drawing.
    private fun bitmap(key: IconKey) = spiderMarkerBitmap(
        key.style, key.count, key.selected, density, key.aggregate, key.label, key.left,
        key.labelOpacity / 8f,
    )

    // Icons for opacities 1 to 7 appear only during a fade, so they are built fresh each time. All
    // other icons are cached.
    private fun icon(key: IconKey): BitmapDescriptor = when (key.labelOpacity) {
        in 1..7 -> BitmapDescriptorFactory.fromBitmap(bitmap(key))
        else -> icons.getOrPut(key) { BitmapDescriptorFactory.fromBitmap(bitmap(key)) }
    }

    // Detaches the listeners and removes the legs and all markers. It also empties the icon cache.
    fun dispose() {
        map.setOnMarkerClickListener(null); map.setOnMapClickListener(null); map.setOnCameraMoveListener(null)
        collapse(immediate = true); selected = null
        markers.values.forEach { it.marker.remove() }; markers.clear(); icons.clear()
    }

    // Full identity of a marker's look. Its equality drives both icon caching and change
    // detection. labelOpacity counts eighths from 0 to 8.
    private data class IconKey(
        val style: EventMarkerStyle, val count: Int, val selected: Boolean,
        val aggregate: Boolean = false, val label: String? = null, val left: Boolean = false,
        val labelOpacity: Int = 8,
    )
    // locations and icon change in place during render and select. width is the bitmap width in px
    // at creation, used for anchor math.
    private data class Entry(
        val marker: Marker, var locations: List<EventLocation>, var icon: IconKey,
        val width: Int,
    )
    // offset is the leg's raw offset from spiderOffsets, before any on-screen shift.
    private data class Leg(val entry: Entry, val line: Polyline, val offset: Point)
}
