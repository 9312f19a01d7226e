package app.color

/**
 * Annotations grouped by chapter index, with lookup of the annotation
 * that covers a given position in a chapter.
 */
class ChapterAnnotations(annotationsByChapter: Map<Int, List<CssEngine>>) {

    /**
     * This is a private copy, so later changes to the caller's map do not affect lookups here.
     */
    private val annotationsByStartLocation: MutableMap<Int, List<CssEngine>> =
        annotationsByChapter.toMutableMap()

    /**
     * Finds the [CssEngine] at the given chapter index and position.
     * Returns null if no [CssEngine] exists at the requested location.
     */
    fun findAnnotation(chapterIndex: Int, chapterPos: Int): CssEngine? {
        val annotations = annotationsByStartLocation[chapterIndex]
        if (annotations != null) {
            // The range is end-exclusive, so a position equal to end is outside the annotation. If
            // ranges overlap, the first in list order is returned.
            return annotations.firstOrNull { chapterPos in it.start until it.end }
        }
        return null
    }

    fun mergeFrom(other: ChapterAnnotations) {
        // A chapter in other replaces this chapter's whole list; the lists are not combined.
        annotationsByStartLocation.putAll(other.annotationsByStartLocation)
    }
}
