package com.solviria.reader.nativ.codec

/**
 * One laid-out paragraph's place in its source XHTML, for CFI <-> chapter-position mapping:
 * [elementSteps] is the CFI step path of the paragraph element, [chapterStart] its first
 * character in the chapter text; for each text node under it, [textSteps] holds the steps below
 * the element and [textOffsets] maps a source offset (index) to the offset in the paragraph.
 */
class ParagraphEntry(
    val elementSteps: IntArray,
    val chapterStart: Int,
    val textSteps: List<IntArray> = emptyList(),
    val textOffsets: List<IntArray> = emptyList(),
    /** True when the paragraph has nothing to translate (code, hidden text, tables, svg). */
    val isUntranslatable: Boolean = false,
)

/** The chapters [firstChapterIdx]..[lastChapterIdx] that come from spine item [spineItemIndex] ([href]). */
data class SpineRange(
    val spineItemIndex: Int,
    val href: String,
    val firstChapterIdx: Int,
    val lastChapterIdx: Int,
)
