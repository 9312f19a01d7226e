package com.solviria.reader.nativ.navigator

/**
 * Resolves chapter titles for TOC entries from the native reader's chapter-relative anchors.
 */
object NativeTocTitleResolver {

    data class TitleAnchor(
        val title: String,
        val chapterIndex: Int,
        val chapterPosition: Int,
    )

    /**
     * Returns the title of the nearest anchor at or before the target position in the same
     * chapter, or null if there is none.
     */
    fun resolve(
        titleAnchors: List<TitleAnchor>,
        targetChapterIndex: Int,
        targetChapterPosition: Int,
    ): String? {
        var title: String? = null
        var bestPosition = Int.MIN_VALUE
        // On equal positions the later anchor wins.
        for (anchor in titleAnchors) {
            if (anchor.title.isNotEmpty() &&
                anchor.chapterIndex == targetChapterIndex &&
                anchor.chapterPosition <= targetChapterPosition &&
                anchor.chapterPosition >= bestPosition
            ) {
                bestPosition = anchor.chapterPosition
                title = anchor.title
            }
        }
        return title
    }
}
