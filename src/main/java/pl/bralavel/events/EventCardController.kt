/*
 * Drives the floating event card from EventCardContent: render either shows a RecyclerView of
 * grouped items or a scrollable detail pane, and fades the card in or out. Scroll positions go
 * into the view model (list layout state while listing, detail scroll Y while showing a detail)
 * and are restored on the next render. The detail pane is filled in a fixed order: generic event
 * text, venue, image, movie fields, then the balanced-layout adjustments, where later steps hide
 * or restyle views set by earlier ones. The field current is read by listeners and posted
 * callbacks so stale work is skipped, and dispose removes the listeners init installs and releases
 * images.
 */
package pl.bralavel.events

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.request.Disposable
import kotlin.math.min

/**
 * Joins the non-null, non-blank street and city with ", "; for example a null street and city
 * "Kraków" give "Kraków", and two blank parts give an empty string, which optionalText then hides.
 */
internal fun EventLocation.address() = listOfNotNull(street, city).filter { it.isNotBlank() }.joinToString(", ")

/**
 * Null becomes empty text, and null or blank values collapse the view to GONE so it takes no
 * space; bindText relies on this to clear a field by passing null.
 */
internal fun TextView.optionalText(value: CharSequence?) {
    text = value ?: ""
    visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
}

/**
 * Produces the same comma-separated text as screeningSummary, but builds it one occurrence at a
 * time so each occurrence's tag part can get its own smaller-size span.
 */
internal fun styledScreeningSummary(screenings: List<EventOccurrence>): CharSequence = SpannableStringBuilder().apply {
    screenings.forEachIndexed { index, occurrence ->
        if (index > 0) append(", ")
        val summary = screeningSummary(listOf(occurrence))
        val start = length
        append(summary)

        // The span starts one character after " (", so it covers the bracketed tags but not the
        // space; e.g. "18:00 (PL)" appended at start 0 gives tagsStart 5 and a 75% span from 6 to
        // the end.
        val tagsStart = summary.indexOf(" (")
        if (tagsStart >= 0) {
            setSpan(
                RelativeSizeSpan(0.75f),
                start + tagsStart + 1,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}

class EventCardController(private val view: FloatingEventCard, private val model: MapEventsViewModel) {
    private val list = view.findViewById<RecyclerView>(R.id.card_list)
    /**
     * Kept as a field because its saved instance state is the list scroll position written to and
     * read back from the model.
     */
    private val layout = LinearLayoutManager(view.context)
    private val scroll = view.findViewById<ScrollView>(R.id.card_detail_scroll)
    private val back = view.findViewById<View>(R.id.card_back)
    private val heading = view.findViewById<TextView>(R.id.card_heading)
    /**
     * Scroll is saved before openOccurrence because the resulting render switches to detail mode;
     * saveScroll still sees the list content here and stores the list position.
     */
    private val adapter = EventsAdapter {
        saveScroll()
        model.openOccurrence(it.index)
    }
    private val information = view.findViewById<View>(R.id.movie_information)
    /**
     * Posting defers the width update until after the current layout pass; it is skipped once the
     * card has no content.
     */
    private val informationLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        information.post { if (current != null) updateDetailImageWidth() }
    }
    /**
     * Last content passed to render; null while hidden or after dispose.
     */
    private var current: EventCardContent? = null
    /**
     * Pending detail image load; it is disposed before a new load, when the list is shown and when
     * the card hides.
     */
    private var imageRequest: Disposable? = null

    init {
        information.addOnLayoutChangeListener(informationLayoutListener)
        list.preserveFocusAfterLayout = false
        list.layoutManager = layout
        list.adapter = adapter
        list.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        // Saves list position on every scroll, but only while list mode is showing, so detail-mode
        // layout changes don't overwrite it.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val content = current
                if (content?.detail == null && content != null) model.listScrollState = layout.onSaveInstanceState()
            }
        })
        // The same guard for the detail pane: its scroll Y is stored only while a detail is shown.
        scroll.setOnScrollChangeListener { _, _, y, _, _ -> if (current?.detail != null) model.detailScrollY = y }
        back.setOnClickListener { model.backToList() }
        view.findViewById<View>(R.id.card_close).setOnClickListener { model.closeCard() }
        // 12dp in pixels; e.g. density 2.75 gives 33px, and the bottom margin becomes that plus
        // the navigation bar's bottom inset so the card floats above the bar.
        val edge = (12 * view.resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            (view.layoutParams as ViewGroup.MarginLayoutParams).also {
                it.bottomMargin = edge + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                view.layoutParams = it
            }
            // Insets are returned unchanged, so children still receive them.
            insets
        }
        ViewCompat.setAccessibilityPaneTitle(view, view.context.getString(R.string.card_detail))
        // Asks for an inset dispatch so the listener runs for the insets already in effect.
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Null content fades the card out and ends GONE; otherwise it shows the list when
     * content.detail is null and the detail pane when it is set.
     */
    fun render(content: EventCardContent?) {
        val previous = current
        current = content
        // Clearing the end action before cancelling stops a pending fade-out from setting GONE
        // after the card has been shown again.
        view.animate().withEndAction(null).cancel()
        if (content == null) {
            imageRequest?.dispose()
            adapter.clearImages()
            // An already hidden card is left as it is, with no animation.
            if (view.visibility == View.VISIBLE) {
                view.animate().alpha(0f).translationY(8 * view.resources.displayMetrics.density).setDuration(120).withEndAction { view.visibility = View.GONE }.start()
            }
            return
        }
        // Only a card coming from hidden or from no content starts at alpha 0 and 8dp lower;
        // switching between list and detail animates from the current values.
        if (view.visibility != View.VISIBLE || previous == null) {
            view.visibility = View.VISIBLE
            view.alpha = 0f
            view.translationY = 8 * view.resources.displayMetrics.density
        }
        view.animate().alpha(1f).translationY(0f).setDuration(140).start()
        back.visibility = if (content.canGoBack) View.VISIBLE else View.GONE
        // In list mode the heading counts grouped items, so a movie with three screenings counts
        // once.
        heading.text = content.detail?.let { view.context.getString(R.string.card_detail) }
            ?: view.context.getString(R.string.card_list_heading, content.items.size)
        val detail = content.detail
        list.visibility = if (detail == null) View.VISIBLE else View.GONE
        scroll.visibility = if (detail != null) View.VISIBLE else View.GONE
        if (detail == null) {
            imageRequest?.dispose()
            // The saved state is read before submit and applied after it, so the layout manager
            // restores against the new items; with no saved state the list jumps to the top.
            val savedState = model.listScrollState
            adapter.submit(content)
            if (savedState != null) layout.onRestoreInstanceState(savedState) else list.scrollToPosition(0)
            return
        }
        // List thumbnails are released while the detail pane is shown.
        adapter.clearImages()
        // The opened occurrence must belong to one of the items; if its index is in none of them
        // this throws IllegalArgumentException.
        val item = requireNotNull(content.detailItem)
        val event = detail.event
        bindText(R.id.detail_name, event.name)
        bindText(R.id.detail_location, content.location.name)
        bindText(R.id.detail_address, content.location.address())
        bindText(R.id.detail_time, event.time)
        // A blank price string becomes null, which hides the row.
        bindText(R.id.detail_prices, event.prices?.takeIf { it.isNotBlank() }?.let { view.context.getString(R.string.card_prices, it) })
        bindText(R.id.detail_category, event.category)
        bindText(R.id.detail_subcategories, event.subcategories.filter { it.isNotBlank() }.joinToString(" · "))
        val tags = event.tags?.filter { it.isNotBlank() }?.joinToString(" · ")?.takeIf { it.isNotBlank() }
            ?.let { view.context.getString(R.string.card_tags, it) }
        bindText(R.id.detail_tags, tags)
        bindText(R.id.detail_description, event.description)
        // The order matters: bindMovie clears several of the generic fields bound above for movie
        // items, and bindBalancedDetails then clears the subcategory row for balanced items.
        bindVenue()
        bindDetailImage(item)
        bindMovie(item)
        bindBalancedDetails(item)
        // Read now and applied after a post so the new content is laid out first; the scroll is
        // skipped if a later render has replaced content with one that is not equal.
        val detailScrollY = model.detailScrollY
        scroll.post {
            if (current == content) scroll.scrollTo(0, detailScrollY)
        }
    }

    /**
     * Restyles the venue box every time: 8dp by 5dp padding and an 8dp rounded background, with
     * the name at 14sp weight 400 and the address at 13sp weight 300 without font padding.
     */
    private fun bindVenue() {
        val section = view.findViewById<View>(R.id.detail_location_section)
        val density = section.resources.displayMetrics.density
        val horizontal = (8 * density).toInt()
        val vertical = (5 * density).toInt()
        section.setPadding(horizontal, vertical, horizontal, vertical)
        section.background = GradientDrawable().apply {
            cornerRadius = 8 * density
            setColor(view.context.getColor(R.color.map_location_background))
        }
        for (id in listOf(R.id.detail_location, R.id.detail_address)) {
            val label = view.findViewById<TextView>(id)
            label.textSize = if (id == R.id.detail_address) 13f else 14f
            label.typeface = Typeface.create(label.typeface, if (id == R.id.detail_location) 400 else 300, false)
            label.includeFontPadding = false
            label.setPadding(label.paddingLeft, 0, label.paddingRight, 0)
        }
    }

    private fun bindDetailImage(item: EventCardItem) {
        // A null or any non-"horizontal" orientation counts as vertical, as do all movies.
        val vertical = item.isMovie || item.event.imageOrientation != "horizontal"
        information.visibility = View.VISIBLE
        (information.layoutParams as ViewGroup.MarginLayoutParams).also {
            // Top margin is 20dp for movies, 14dp for other vertical images and 0 for horizontal
            // ones.
            it.topMargin = ((if (item.isMovie) 20 else if (vertical) 14 else 0) * view.resources.displayMetrics.density).toInt()
            information.layoutParams = it
        }
        updateDetailImageWidth()
        imageRequest?.dispose()
        // Vertical images go to movie_image, which updateDetailImageWidth sizes; horizontal ones
        // go to detail_image.
        val imageId = if (vertical) R.id.movie_image else R.id.detail_image
        val oldId = if (vertical) R.id.detail_image else R.id.movie_image
        // Clearing the tag of the unused view makes an error callback from its earlier load fail
        // the token check, so that callback can no longer hide the view.
        view.findViewById<ImageView>(oldId).apply { tag = null; setImageDrawable(null); visibility = View.GONE }
        // A null return means there was no loadable URL, and the image view has already been
        // hidden.
        imageRequest = loadEventImage(view.findViewById(imageId), item.image)
    }

    /**
     * Matches the vertical case in bindDetailImage minus movies.
     */
    private fun isBalanced(item: EventCardItem?) = item != null && !item.isMovie && item.event.imageOrientation != "horizontal"

    /**
     * Balanced items get 132dp and others 108dp; balanced widths are capped at 46% of the row
     * width minus 12dp. E.g. density 2 and a 500px row give a cap of (500 - 24) * 0.46 = 218, so
     * 264 becomes 218.
     */
    private fun updateDetailImageWidth() {
        val imageWidth = if (isBalanced(current?.detailItem)) 132 else 108
        val density = view.resources.displayMetrics.density
        var width = (imageWidth * density).toInt()
        val maxWidth = ((information.width - 12 * density) * 0.46f).toInt()
        // Before the first layout the row width is 0 and maxWidth is negative, so the cap is
        // applied only once it is positive.
        if (isBalanced(current?.detailItem) && maxWidth > 0) width = min(width, maxWidth)
        val image = view.findViewById<ImageView>(R.id.movie_image)
        // Assigning layout params requests a layout, which fires informationLayoutListener again;
        // the equality check stops this from looping.
        if (image.layoutParams.width != width) image.layoutParams = image.layoutParams.apply { this.width = width }
    }

    /**
     * Every style is set on each call because the same views are reused for movie, balanced and
     * plain items; balanced items get smaller, secondary-coloured prices and extra bottom padding.
     */
    private fun bindBalancedDetails(item: EventCardItem) {
        val balanced = isBalanced(item)
        val density = view.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        val time = view.findViewById<TextView>(R.id.detail_time)
        time.textSize = 16f
        time.setPadding(0, dp(3), 0, dp(if (balanced) 6 else 3))

        val prices = view.findViewById<TextView>(R.id.detail_prices)
        prices.textSize = if (balanced) 13f else 16f
        prices.setTextColor(view.context.getColor(if (balanced) R.color.map_secondary_text else R.color.map_text))
        prices.setPadding(0, dp(3), 0, dp(if (balanced) 8 else 3))

        val category = view.findViewById<TextView>(R.id.detail_category)
        category.setTextAppearance(R.style.CardCategoryText)
        category.background = null
        category.setPadding(0, dp(3), 0, dp(3))
        category.layoutParams = (category.layoutParams as LinearLayout.LayoutParams).apply { width = LinearLayout.LayoutParams.MATCH_PARENT; topMargin = dp(4) }

        val metadata = view.findViewById<EventMetadataColumn>(R.id.detail_metadata)
        // The column is stretched to match its parent's height only for balanced items without a
        // time.
        metadata.distributeVertically = balanced && item.event.time.isNullOrBlank()
        metadata.layoutParams = (metadata.layoutParams as LinearLayout.LayoutParams).apply { height = if (metadata.distributeVertically) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT }

        val section = view.findViewById<ScreeningGrid>(R.id.detail_subcategory_tags)
        // Tags from a previously shown item are removed before new ones are added.
        section.removeAllViews()
        val values = item.event.subcategories.filter { it.isNotBlank() }
        // Balanced layouts show subcategories as tags instead of the header row.
        section.visibility = if (balanced && values.isNotEmpty()) View.VISIBLE else View.GONE
        if (balanced) {
            bindText(R.id.detail_subcategories, null)
            values.forEach { value ->
                section.addView(TextView(view.context).apply {
                    text = value
                    setTextAppearance(R.style.CardSubcategoryTag)
                    includeFontPadding = false
                    setPadding(dp(8), dp(4), dp(8), dp(4))
                    setBackgroundResource(R.drawable.card_subcategory_background)
                })
            }
        }
    }

    /**
     * The movie rows and the screening grid are cleared for every item, and non-movie items stop
     * there. For movies the generic detail fields are hidden and replaced by the movie title
     * (falling back to the event name), metadata and the movie description, which hides the
     * description when it is null.
     */
    private fun bindMovie(item: EventCardItem) {
        val movie = item.movie
        val movieMode = item.isMovie
        listOf(R.id.movie_name, R.id.movie_genres, R.id.movie_directors, R.id.movie_year, R.id.movie_countries).forEach { bindText(it, null) }
        view.findViewById<ScreeningGrid>(R.id.movie_screenings).apply { removeAllViews(); visibility = if (movieMode) View.VISIBLE else View.GONE }
        if (!movieMode) return

        for (id in listOf(R.id.detail_name, R.id.detail_time, R.id.detail_prices, R.id.detail_category, R.id.detail_subcategories, R.id.detail_tags)) bindText(id, null)
        bindText(R.id.movie_name, item.title)
        bindText(R.id.movie_genres, movie?.genres?.filter { it.isNotBlank() }?.joinToString(" · "))
        // The directors line starts with a bold label followed by the directors joined by commas;
        // an empty list after blank filtering hides the row.
        bindText(R.id.movie_directors, movie?.directors?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }?.let { directors ->
            SpannableStringBuilder("Reżyseria:").apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); append(" ").append(directors.joinToString(", ")) }
        })
        bindText(R.id.movie_year, movie?.releaseYear)
        bindText(R.id.movie_countries, movie?.countries?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }?.joinToString(", "))
        bindText(R.id.detail_description, movie?.description)

        val grid = view.findViewById<ScreeningGrid>(R.id.movie_screenings)
        // One tile per screening in time order: the time or "—" in bold, then the tags in small
        // text if any.
        item.screenings.forEach { occurrence ->
            grid.addView(LinearLayout(view.context).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                val density = resources.displayMetrics.density
                val padding = (6 * density).toInt()
                setPadding(padding, padding, padding, padding)
                minimumWidth = (64 * density).toInt()
                minimumHeight = (46 * density).toInt()
                background = GradientDrawable().apply {
                    cornerRadius = 6 * density
                    setColor(view.context.getColor(R.color.map_screening_background))
                    // The border is one dp wide, rounded down but never below 1px.
                    setStroke(density.toInt().coerceAtLeast(1), view.context.getColor(R.color.map_border))
                }
                addView(TextView(context).apply {
                    text = occurrence.event.time?.takeIf(String::isNotBlank) ?: "—"
                    textSize = 15f; includeFontPadding = false; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                })
                occurrence.event.tags.orEmpty().filter(String::isNotBlank).joinToString(", ")
                    .takeIf(String::isNotBlank)?.let { trailer ->
                        addView(TextView(context).apply { text = trailer; textSize = 10f; includeFontPadding = false; gravity = Gravity.CENTER })
                    }
                val ticketUrl = occurrence.event.ticketsLink?.takeIf(String::isNotBlank)
                // A screening without a ticket link is disabled and half transparent; with one, a
                // tap opens it in a viewer, and a missing handler activity is ignored.
                isEnabled = ticketUrl != null; alpha = if (ticketUrl == null) 0.5f else 1f
                ticketUrl?.let { url ->
                    setOnClickListener {
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) {}
                    }
                }
            })
        }
    }

    private fun bindText(id: Int, text: CharSequence?) = view.findViewById<TextView>(id).optionalText(text)

    /**
     * List mode stores the layout state and detail mode stores the scroll Y; with no content
     * nothing is saved.
     */
    private fun saveScroll() {
        if (current?.detail == null && current != null) model.listScrollState = layout.onSaveInstanceState()
        else if (current != null) model.detailScrollY = scroll.scrollY
    }

    /**
     * Saves scroll first while current still describes the shown content, then clears it so queued
     * callbacks do nothing.
     */
    fun dispose() {
        saveScroll()
        current = null
        view.animate().withEndAction(null).cancel()
        imageRequest?.dispose()
        // Nulling the tags invalidates the tokens of pending loads, so their error callbacks no
        // longer change visibility.
        listOf(R.id.detail_image, R.id.movie_image).forEach { view.findViewById<ImageView>(it).apply { tag = null; setImageDrawable(null) } }
        adapter.clearImages()
        information.removeOnLayoutChangeListener(informationLayoutListener)
        list.clearOnScrollListeners(); list.adapter = null
        scroll.setOnScrollChangeListener(null); back.setOnClickListener(null)
        view.findViewById<View>(R.id.card_close).setOnClickListener(null)
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
