package com.solviria.reader.nativ.css.table

import com.solviria.reader.nativ.css.ListStyleType

/**
 * Where a list item stands: its list's tag (ol/ul), how deeply the list is nested (0 at the top),
 * the item's number (from 1) and the list-style-type the CSS gave, if any.
 */
class ListContext(
    private val listTag: String,
    private val nestingDepth: Int,
    private val itemIndex: Int,
    private val listStyleType: ListStyleType? = null,
) {
    fun tagName(): String = listTag
    fun depth(): Int = nestingDepth
    fun index(): Int = itemIndex
    fun styleType(): ListStyleType? = listStyleType
}

/** The list items of each chapter, by paragraph index. */
class ListContextTable(byChapter: Map<Int, Map<Int, ListContext>>) {
    private val byChapter: MutableMap<Int, Map<Int, ListContext>> = java.util.concurrent.ConcurrentHashMap(byChapter)

    fun contextFor(chapterIndex: Int, paragraphIndex: Int): ListContext? = byChapter[chapterIndex]?.get(paragraphIndex)

    fun find(chapterIndex: Int, paragraphIndex: Int): ListContext? = contextFor(chapterIndex, paragraphIndex)

    /** Takes [other]'s chapters (merged chapter by chapter); a chapter in both gets [other]'s items. */
    fun mergeFrom(other: ListContextTable) {
        byChapter.putAll(other.byChapter)
    }
}
