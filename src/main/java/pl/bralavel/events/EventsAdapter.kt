/*
 * Shows a header row with a location's name and address, followed by one card row per item group
 * from the submitted EventCardContent. submit replaces the content and rebinds every row.
 * onBindViewHolder starts each row's image load and records the holder. onViewRecycled and
 * clearImages cancel those loads and blank the images, so a later submit reloads them.
 */
package pl.bralavel.events

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import coil3.request.Disposable

internal class EventsAdapter(private val onClick: (EventOccurrence) -> Unit) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Null until the first submit, so getItemCount returns 0 and onBindViewHolder's checkNotNull is
   * never reached.
   */
  private var content: EventCardContent? = null
  /**
   * Holds only rows that are currently bound, so clearImages can reach every live image.
   */
  private val holders = mutableSetOf<EventHolder>()
  private var imagesCleared = false

  // Skips rebinding when nothing changed, unless the images were dropped meanwhile.
  fun submit(value: EventCardContent) {
    // Only location and occurrences are compared, so a value that differs in other fields alone is
    // ignored.
    if (imagesCleared || content?.location != value.location || content?.occurrences != value.occurrences) {
      imagesCleared = false
      content = value
      notifyDataSetChanged()
    }
  }

  /**
   * One extra slot for the header: three groups give four positions, and position 1 binds
   * items[0].
   */
  override fun getItemCount() = content?.items?.size?.plus(1) ?: 0
  override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

  override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
    if (type == 0) {
      val column = LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        // Twenty dp in pixels: at density 2 this gives 40 px on each side and 20 px at the bottom.
        val horizontal = (20 * resources.displayMetrics.density).toInt()
        setPadding(horizontal, 0, horizontal, horizontal / 2)
        layoutParams = RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        )
      }
      column.addView(TextView(column.context).apply {
        textSize = 19f
        setTypeface(typeface, Typeface.BOLD)
        ViewCompat.setAccessibilityHeading(this, true)
      })
      column.addView(TextView(column.context).apply { textSize = 15f })
      // onBindViewHolder reads the name and address views by child index 0 and 1, so the addView
      // order must stay.
      return object : RecyclerView.ViewHolder(column) {}
    }
    val row =
      LayoutInflater.from(parent.context).inflate(R.layout.event_card_row, parent, false)
    ViewCompat.setScreenReaderFocusable(row, true)
    return EventHolder(row)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val current = checkNotNull(content)
    if (position == 0) {
      val column = holder.itemView as LinearLayout
      (column.getChildAt(0) as TextView).text = current.location.name
      (column.getChildAt(1) as TextView).optionalText(current.location.address())
      return
    }
    val eventHolder = holder as EventHolder
    holders += eventHolder
    val group = current.items[position - 1]
    // The first screening supplies the event fields and the click target, and first() throws if a
    // group has none.
    val occurrence = group.screenings.first()
    val event = occurrence.event
    // Cancels the load from the row's previous binding so it cannot finish into the reused
    // ImageView.
    eventHolder.request?.dispose()
    eventHolder.request = loadEventImage(eventHolder.image, group.image)
    holder.itemView.findViewById<TextView>(R.id.row_name).text = group.title
    // Movies show their non-blank genres, and other events show the non-blank time and category,
    // each joined with " · ".
    holder.itemView.findViewById<TextView>(R.id.row_meta).optionalText(
      if (group.isMovie) group.movie?.genres?.filter(String::isNotBlank)
        ?.joinToString(" · ")
      else listOfNotNull(event.time?.takeIf(String::isNotBlank), event.category)
        .joinToString(" · ")
    )
    holder.itemView.findViewById<TextView>(R.id.row_prices).optionalText(
      if (group.isMovie) styledScreeningSummary(group.screenings) else event.prices
    )
    holder.itemView.findViewById<TextView>(R.id.row_tags).optionalText(
      if (group.isMovie) null else event.tags?.joinToString(" · ")
    )
    holder.itemView.setOnClickListener { onClick(occurrence) }
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    (holder as? EventHolder)?.let {
      it.clear()
      holders -= it
    }
  }

  private class EventHolder(view: View) : RecyclerView.ViewHolder(view) {
    val image = view.findViewById<ImageView>(R.id.row_image)
    var request: Disposable? = null

    fun clear() {
      request?.dispose()
      request = null
      image.tag = null
      image.setImageDrawable(null)
    }
  }

  fun clearImages() {
    holders.forEach(EventHolder::clear)
    // Makes the next submit rebind even identical content, which starts the image loads again.
    imagesCleared = true
  }
}
