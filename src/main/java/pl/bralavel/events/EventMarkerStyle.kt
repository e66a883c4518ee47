/*
 * Sets a colour for each event category and draws the marker bitmaps: a coloured disc with a white
 * line icon and an optional event count. For spider legs it adds either a small chevron or a text
 * pill beside the disc. forEvents picks a style from the events' categories. markerBitmap draws
 * the disc in density-scaled dp units, with icons that drawCategoryIcon lays out on a 24-unit
 * grid. spiderMarkerBitmap starts from that bitmap and either draws on it directly or copies it
 * into a wider bitmap next to a label.
 */
package pl.bralavel.events

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils

/**
 * color is an ARGB int used for the disc fill. OTHER's color also fills the spider centre dot.
 */
enum class EventMarkerStyle(val color: Int) {
  FILM(0xFF79628F.toInt()),
  MUSIC(0xFFAA5659.toInt()),
  THEATER(0xFF685482.toInt()),
  PARTY(0xFFAF714A.toInt()),
  FOOD(0xFF9B782F.toInt()),
  SPORT(0xFF40827C.toInt()),
  CONFERENCE(0xFF507FA1.toInt()),
  ART(0xFF626E9E.toInt()),
  CALENDAR(0xFF608264.toInt()),
  OTHER(0xFF757B81.toInt()),
  MIXED(0xFF586979.toInt());

  companion object {
    /**
     * Maps the exact category strings to styles. Any string not listed falls back to OTHER.
     */
    private val categories = mapOf(
      "film, kino" to FILM,
      "koncerty" to MUSIC,
      "spektakle" to THEATER,
      "imprezy rozrywkowe" to PARTY,
      "kulinaria" to FOOD,
      "sport, rekreacja" to SPORT,
      "targi, konferencje" to CONFERENCE,
      "wystawy, spotkania" to ART,
      "okolicznościowe" to CALENDAR,
      "inne" to OTHER,
    )

    /**
     * Example: categories "koncerty" and "koncerty" give MUSIC, while "koncerty" and "kulinaria"
     * give MIXED. An empty list has zero distinct kinds, so it also gives MIXED.
     */
    fun forEvents(events: List<MapEvent>): EventMarkerStyle {
      val kinds = events.map { it.category }.distinct()
      return if (kinds.size == 1) categories[kinds.single()] ?: OTHER else MIXED
    }
  }
}

/**
 * Draws a square disc marker whose pixel size is the dp size times the density, with density
 * clamped to at least 1.
 */
fun markerBitmap(
    style: EventMarkerStyle,
    count: Int,
    selected: Boolean,
    density: Float
): android.graphics.Bitmap {
    // Discs showing a count are larger to make room for the number beside the icon.
    val diameter = when {
        count > 1 -> 48f
        else -> 36f
    }
    val pad = 8f
    // Example: one event at density 2 gives (36 + 8) × 2 = 88 px square. A density below 1 is
    // treated as 1.
    val size = (diameter + pad) * density.coerceAtLeast(1f)
    val bitmap = android.graphics.Bitmap.createBitmap(
        size.toInt(),
        size.toInt(),
        android.graphics.Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // From here on, all drawing uses dp units.
    canvas.scale(density.coerceAtLeast(1f), density.coerceAtLeast(1f))
    val center = (diameter + pad) / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x30000000
    }
    // Soft shadow, shifted 1.5 dp down.
    canvas.drawCircle(center, center + 1.5f, diameter / 2f + 1f, paint)
    paint.color = if (selected) 0xFF263746.toInt() else 0xFFFFFFFF.toInt()
    // A selected marker gets a dark ring 2.5 dp wide with a thin white ring inside it. An
    // unselected marker gets only a 1-dp white rim.
    canvas.drawCircle(center, center, diameter / 2f + if (selected) 2.5f else 1f, paint)
    if (selected) {
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(center, center, diameter / 2f + 1f, paint)
    }
    paint.color = style.color
    canvas.drawCircle(center, center, diameter / 2f, paint)
    canvas.save()
    val iconSize = if (count > 1) 19f else 22f
    // With a count, the icon moves left (centre - 20 to centre - 1) so that the number can be
    // centred at centre + 10.
    canvas.translate(
        if (count > 1) center - 20f else center - iconSize / 2f,
        center - iconSize / 2f
    )
    // Category icons are laid out on a 24 × 24 grid, which is scaled down to 19 or 22 dp.
    canvas.scale(iconSize / 24f, iconSize / 24f)
    drawCategoryIcon(canvas, paint, style)
    canvas.restore()
    if (count > 1) {
        // Fill is restored because drawCategoryIcon leaves the paint set to stroke.
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        paint.isFakeBoldText = false
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 12f
        val text = count.toString()
        val textWidth = paint.measureText(text)
        // Long numbers shrink to 20 dp wide. Example: a width of 25 gives a text size of 12 × 20 /
        // 25 = 9.6.
        if (textWidth > 20f) paint.textSize *= 20f / textWidth
        // Places the text baseline so that the glyphs are centred vertically on the disc.
        val y = center - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, center + 10f, y, paint)
    }
    return bitmap
}

/**
 * Draws a white line icon for the style, in 24-unit coordinates, and leaves the paint white.
 */
private fun drawCategoryIcon(canvas: Canvas, paint: Paint, style: EventMarkerStyle) {
    paint.color = 0xFFFFFFFF.toInt()
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 1.9f
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    when (style) {
        EventMarkerStyle.MUSIC -> {
            // The two note stems share a beam. Their ovals are drawn filled after the lines.
            drawCategoryPath(canvas, paint, 9f, 18f, 9f, 5f, 20f, 3f, 20f, 16f)
            drawCategoryLine(canvas, paint, 9f, 9f, 20f, 7f)
            // The paint stays set to fill after this branch. markerBitmap resets the style before
            // it draws the count.
            paint.style = Paint.Style.FILL
            canvas.drawOval(RectF(3f, 16f, 9f, 21f), paint); canvas.drawOval(RectF(14f, 14f, 20f, 19f), paint)
        }
        EventMarkerStyle.CONFERENCE -> {
            canvas.drawRoundRect(RectF(3f, 3f, 21f, 16f), 1f, 1f, paint)
            drawCategoryPath(canvas, paint, 7f, 12f, 10f, 8f, 14f, 11f, 18f, 6f)
            drawCategoryPath(canvas, paint, 8f, 22f, 12f, 17f, 16f, 22f)
        }
        EventMarkerStyle.ART -> {
            canvas.drawRoundRect(RectF(3f, 3f, 21f, 21f), 2f, 2f, paint)
            drawCategoryDot(paint, canvas, 8f, 8f, 1.5f)
            drawCategoryPath(canvas, paint, 4f, 18f, 10f, 12f, 14f, 16f, 17f, 11f, 21f, 16f)
        }
        EventMarkerStyle.THEATER -> {
            // The path repeats its first point to close the outline, since drawCategoryPath never
            // closes a path itself.
            drawCategoryPath(canvas, paint, 3f, 4f, 14f, 4f, 14f, 10f, 12f, 15f, 8f, 17f, 4f, 13f, 3f, 4f)
            drawCategoryDot(paint, canvas, 6f, 8f, 0.7f)
            drawCategoryDot(paint, canvas, 11f, 8f, 0.7f)
            canvas.drawArc(RectF(6f, 10f, 11f, 14f), 0f, 180f, false, paint)
            drawCategoryPath(canvas, paint, 16f, 8f, 22f, 7f, 21f, 17f, 17f, 21f, 12f, 19f)
            drawCategoryDot(paint, canvas, 18f, 12f, 0.7f)
            canvas.drawArc(RectF(15f, 16f, 20f, 20f), 190f, 160f, false, paint)
        }
        EventMarkerStyle.SPORT -> {
            canvas.drawCircle(12f, 12f, 9f, paint)
            drawCategoryPath(canvas, paint, 9f, 9f, 15f, 9f, 17f, 14f, 12f, 17f, 7f, 14f, 9f, 9f)
            drawCategoryLine(canvas, paint, 9f, 9f, 7f, 5f)
            drawCategoryLine(canvas, paint, 15f, 9f, 18f, 5f)
            drawCategoryLine(canvas, paint, 17f, 14f, 21f, 15f)
            drawCategoryLine(canvas, paint, 12f, 17f, 12f, 21f)
            drawCategoryLine(canvas, paint, 7f, 14f, 3f, 15f)
        }
        EventMarkerStyle.PARTY -> {
            drawCategoryPath(canvas, paint, 3f, 21f, 7f, 9f, 15f, 17f, 3f, 21f)
            drawCategoryLine(canvas, paint, 6f, 14f, 10f, 18f)
            drawCategoryLine(canvas, paint, 12f, 9f, 16f, 5f)
            drawCategoryPath(canvas, paint, 16f, 12f, 20f, 10f, 22f, 11f)
            drawCategoryPath(canvas, paint, 10f, 6f, 10f, 3f, 12f, 2f)
            drawCategoryDot(paint, canvas, 20f, 4f)
            drawCategoryDot(paint, canvas, 21f, 17f)
        }
        EventMarkerStyle.FILM -> {
            canvas.drawRoundRect(RectF(3f, 8f, 21f, 21f), 2f, 2f, paint)
            drawCategoryPath(canvas, paint, 3f, 8f, 2f, 4f, 20f, 1f, 21f, 5f, 3f, 8f)
            drawCategoryLine(canvas, paint, 7f, 3f, 10f, 7f)
            drawCategoryLine(canvas, paint, 14f, 2f, 17f, 6f)
        }
        EventMarkerStyle.FOOD -> {
            drawCategoryLine(canvas, paint, 5f, 3f, 5f, 9f)
            drawCategoryLine(canvas, paint, 8f, 3f, 8f, 21f)
            drawCategoryLine(canvas, paint, 11f, 3f, 11f, 9f)
            canvas.drawArc(RectF(5f, 6f, 11f, 12f), 0f, 180f, false, paint)
            drawCategoryPath(canvas, paint, 19f, 21f, 19f, 3f, 16f, 7f, 16f, 13f, 19f, 13f)
        }
        EventMarkerStyle.CALENDAR -> {
            canvas.drawRoundRect(RectF(3f, 5f, 21f, 21f), 2f, 2f, paint)
            drawCategoryLine(canvas, paint, 7f, 2f, 7f, 7f)
            drawCategoryLine(canvas, paint, 17f, 2f, 17f, 7f)
            drawCategoryLine(canvas, paint, 3f, 10f, 21f, 10f)
            drawCategoryPath(canvas, paint, 8f, 16f, 11f, 18f, 16f, 13f)
        }
        EventMarkerStyle.MIXED -> {
            // Repeating (2, 8) closes the top diamond. The two lower chevrons stay open.
            drawCategoryPath(canvas, paint, 2f, 8f, 12f, 3f, 22f, 8f, 12f, 13f, 2f, 8f)
            drawCategoryPath(canvas, paint, 3f, 13f, 12f, 18f, 21f, 13f)
            drawCategoryPath(canvas, paint, 3f, 18f, 12f, 23f, 21f, 18f)
        }
        EventMarkerStyle.OTHER -> {
            drawCategoryDot(paint, canvas, 5f, 12f, 1.6f); drawCategoryDot(paint, canvas, 12f, 12f, 1.6f); drawCategoryDot(paint, canvas, 19f, 12f, 1.6f)
        }
    }
}

/**
 * Takes x,y pairs: the first pair is a moveTo and each later pair a lineTo. An odd number of
 * values makes values[i + 1] index past the end of the array.
 */
private fun drawCategoryPath(canvas: Canvas, paint: Paint, vararg values: Float) {
    val path = Path()
    path.moveTo(values[0], values[1])
    for (i in 2 until values.size step 2) path.lineTo(values[i], values[i + 1])
    canvas.drawPath(path, paint)
}

private fun drawCategoryLine(canvas: Canvas, paint: Paint, startX: Float, startY: Float, endX: Float, endY: Float) {
    canvas.drawLine(startX, startY, endX, endY, paint)
}

/**
 * Switches the paint to fill for the dot, then back to stroke, so the caller's outline drawing
 * continues unchanged.
 */
private fun drawCategoryDot(paint: Paint, canvas: Canvas, x: Float, y: Float, radius: Float = 1f) {
    paint.style = Paint.Style.FILL
    canvas.drawCircle(x, y, radius, paint)
    paint.style = Paint.Style.STROKE
}

/**
 * Returns the plain disc, the disc with a chevron for multi-place groups, or a wider bitmap with a
 * label pill on the side given by left. aggregate is checked first, so any label is ignored for a
 * group.
 */
fun spiderMarkerBitmap(
    style: EventMarkerStyle,
    count: Int,
    selected: Boolean,
    density: Float,
    aggregate: Boolean,
    label: String?,
    left: Boolean,
    labelOpacity: Float = 1f
): android.graphics.Bitmap {
    val marker = markerBitmap(style, count, selected, density)
    if (!aggregate && label == null) return marker
    // The rest works in raw pixels, so each length is multiplied by the same clamped density as
    // the disc.
    val scale = density.coerceAtLeast(1f)
    if (aggregate) {
        // Draws onto the marker's own pixels in an unscaled canvas, so every length is multiplied
        // by scale. The chevron is a small V near the bottom center.
        val canvas = Canvas(marker)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); strokeWidth = scale; this.style = Paint.Style.STROKE
        }
        val x = marker.width / 2f
        // The chevron sits 9 dp above the bottom edge, inside the disc's lower padding and rim.
        val y = marker.height - 9f * scale
        val width = 3f * scale
        canvas.drawLine(x - width, y - 2f * scale, x, y + scale, paint)
        canvas.drawLine(x, y + scale, x + width, y - 2f * scale, paint)
        return marker
    }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * scale; color = 0xFF444444.toInt() }
    // Labels are cut to 180 dp and end with an ellipsis. A null label draws no text.
    val text = TextUtils.ellipsize(label ?: "", TextPaint(textPaint), 180f * scale, TextUtils.TruncateAt.END).toString()
    // The pill adds 8 dp of padding on each side of the text.
    val pillWidth = (textPaint.measureText(text) + 16f * scale).toInt()
    val gap = (4f * scale).toInt()
    // Example: 88-px disc, 8-px gap and 150-px pill at scale 2 give a bitmap 246 px wide and 88 px
    // tall.
    val total = marker.width + gap + pillWidth
    val bitmap = android.graphics.Bitmap.createBitmap(total, marker.height, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // With the label on the left, the disc goes at the right end, after the pill and the gap. The
    // renderer's anchor math depends on this layout.
    canvas.drawBitmap(marker, if (left) (pillWidth + gap).toFloat() else 0f, 0f, null)
    val pillLeft = if (left) 0f else (marker.width + gap).toFloat()
    // The pill is 26 dp tall and centred on the disc.
    val pillTop = marker.height / 2f - 13f * scale
    val pillBottom = marker.height / 2f + 13f * scale
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The fill alpha follows the fade, up to 245. A fully faded label leaves a fully
        // transparent pill that still takes up its width.
        color = 0xF5FFFFFF.toInt(); alpha = (245f * labelOpacity.coerceIn(0f, 1f)).toInt()
    }
    canvas.drawRoundRect(RectF(pillLeft, pillTop, pillLeft + pillWidth, pillBottom), 6f * scale, 6f * scale, fill)
    // The text fades with the pill, up to full opacity.
    textPaint.color = 0xFF444444.toInt(); textPaint.alpha = (255f * labelOpacity.coerceIn(0f, 1f)).toInt()
    // Centres the text baseline vertically, 8 dp inside the pill's left edge.
    canvas.drawText(text, pillLeft + 8f * scale, marker.height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    return bitmap
}
