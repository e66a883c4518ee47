package pl.bralavel.events

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView

private fun address(location: EventLocation) = listOfNotNull(location.street, location.city).filter { it.isNotBlank() }.joinToString(", ")

private fun TextView.optionalText(value: CharSequence?) {
    text = value ?: ""
    // Null or blank values hide the view.
    visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
}

private fun styledScreeningSummary(screenings: List<EventOccurrence>): CharSequence = SpannableStringBuilder().apply {
    screenings.forEachIndexed { index, occurrence ->
        if (index > 0) append(", ")
        // Each screening is summarized alone so the " (" offset is relative to this screening's
        // own text.
        val summary = screeningSummary(listOf(occurrence))
        val start = length
        append(summary)

        val tagsStart = summary.indexOf(" (")
        if (tagsStart >= 0) {
            // Shrinks the tags from the opening parenthesis onward; the space before it stays full
            // size.
            setSpan(
                RelativeSizeSpan(0.75f),
                start + tagsStart + 1,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}
