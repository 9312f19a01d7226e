package app.color

/**
 * Lookup `Pair(src, occurrenceIndex)` → [ImageStyle].
 */
internal class ImageStyleLookup(
    private val stylesByKey: Map<Pair<String, Int>, ImageStyle>,
) {
    /**
     * Возвращает style для изображения или [ImageStyle.EMPTY] если style
     * не зарегистрирован.
     *
     * Lookup sequence: key[occurrenceIndex] → key[0] → [ImageStyle.EMPTY].
     */
    fun getStyle(src: String, occurrenceIndex: Int): ImageStyle {
        // Falls back to occurrence 0 for the same src, so a style registered only for the first
        // occurrence also applies to later ones; e.g. ("a.png", 3) uses ("a.png", 0).
        return stylesByKey[src to occurrenceIndex]
            ?: stylesByKey[src to 0]
            ?: ImageStyle.EMPTY
    }
}
