package app.color

/**
 * Одна запись route-map для paragraph'а с footnote backlink.
 *
 * @param paragraphIdx индекс paragraph'а в chapter'е
 * @param sourceTag HTML-тег оригинального элемента (`p` / `li` / `blockquote` /
 *   `h1`-`h6` / ...).
 * @param sourceClasses CSS-классы оригинального элемента.
 * @param sourceEpubTypes значения `epub:type` оригинального элемента.
 */
data class FootnoteRouteEntry(
    val paragraphIdx: Int,
    val sourceTag: String,
    val sourceClasses: List<String>,
    val sourceEpubTypes: List<String>,
)
