package app.color

/**
 * Routing entry for a <details> element.
 *
 * @param detailsIdx Sequential index of this details element.
 * @param defaultOpen Whether this details element had the "open" attribute at parse time.
 */
data class DetailsRouteEntry(
  val detailsIdx: Int,
  val defaultOpen: Boolean,
)
