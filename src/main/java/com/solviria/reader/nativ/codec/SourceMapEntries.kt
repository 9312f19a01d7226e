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
    /** Chars of the list marker drawn in front of the paragraph (0 when none). */
    val markerLength: Int = 0,
) {
    /** Same as [chapterStart]. */
    val chapterPos: Int get() = chapterStart

    /** Where the paragraph's text starts in the chapter text: [chapterStart]. */
    val sourceOffset: Int get() = chapterStart

    /** The element's step path below <body> ([elementSteps] without the body's step); the first step picks the body child. */
    val domPath: IntArray get() = elementSteps.copyOfRange(1, elementSteps.size)

    /** Paragraphs cut from one source element share this key (its [elementSteps]). */
    val sourceKey: IntArray get() = elementSteps
}

/** The chapters [firstChapterIdx]..[lastChapterIdx] that come from spine item [spineItemIndex] ([href]). */
data class SpineRange(
    val spineItemIndex: Int,
    val href: String,
    val firstChapterIdx: Int,
    val lastChapterIdx: Int,
    /** The itemref's id in the package document, asserted in CFIs ("" when unknown). */
    val itemrefId: String = "",
)

/**
 * The Locations.otherLocations that carry [cfi]: its package path and partial CFI (what
 * Locations.fullCfi reads back); empty when the CFI has no package path.
 */
fun otherLocationsForCfi(cfi: String): Map<String, Any> {
    val parts = org.readium.r2.shared.util.cfi.CFIUtil.splitCfi(cfi) ?: return emptyMap()
    if (!parts.isValid()) return emptyMap()
    return mapOf("packagePath" to parts.packagePath, "partialCfi" to parts.partialPath)
}
