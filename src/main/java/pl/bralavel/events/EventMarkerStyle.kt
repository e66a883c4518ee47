package pl.bralavel.events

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
     * Keys must equal category strings exactly; unmatched categories fall back to OTHER.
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

    fun forEvents(events: List<MapEvent>): EventMarkerStyle {
      val kinds = events.map { it.category }.distinct()
      // An empty list has no single category and so gets MIXED.
      return if (kinds.size == 1) categories[kinds.single()] ?: OTHER else MIXED
    }
  }
}
