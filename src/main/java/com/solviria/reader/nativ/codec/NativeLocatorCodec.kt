/*
 * Converts between EPUB CFI strings and positions given as a chapter index plus a character offset
 * within that chapter, with a ParagraphSourceTable as its only lookup source. Decoding parses the
 * CFI and picks the paragraph whose element steps are the longest prefix of the endpoint's steps.
 * It then maps the remaining text-node steps and offset through that paragraph's offset tables to
 * a chapter position. Encoding goes the other way: it finds the paragraph starting at or before a
 * position and searches its tables for a matching source offset, then rebuilds the package path
 * from the chapter's spine range. Point decodes report SUCCESS or TOTAL_FAIL to the optional
 * metrics; range decodes report nothing.
 */
package com.solviria.reader.nativ.codec

import com.solviria.reader.nativ.codec.ParagraphEntry
import android.util.Log
import metrics.DecodeMetrics
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.html.fullCfi
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * CFI 与章内位置 (chapterIndex, chapterPosition) 之间的编解码。
 *
 * metrics 可选，用于记录解码结果分类。
 *
 * - [decode]: Locator -> CFI -> (chapterIndex, chapterPosition)
 * - [decodeRangeCfi]: CFI range -> Readium 章节内范围
 *
 * 本类不执行 HTML 读取、文本提取、JS 注入，不创建 WebView。
 */
class NativeLocatorCodec(
    private val publication: Publication?,
    private val sourceTable: ParagraphSourceTable,
    private val metrics: DecodeMetrics? = null,
) {

    /**
     * When no metrics sink was supplied, this does nothing.
     */
    private fun recordOutcome(outcome: DecodeOutcome) {
        metrics?.recordOutcome(outcome)
    }

    /**
     * Returns the position inside the paragraph, not inside the chapter; the caller adds
     * chapterStart.
     */
    private fun resolveParagraphOffset(
        entry: ParagraphEntry,
        remainingSteps: List<Int>,
        sourceOffset: Int,
    ): Int? {
        // With no steps below the paragraph element, the CFI offset is taken unchanged as the
        // paragraph offset.
        if (remainingSteps.isEmpty()) return sourceOffset

        // textSteps and textOffsets are parallel lists: the index of the tail path that matches
        // selects the offset table for that text node.
        val stepIndex = entry.textSteps.indexOfFirst { it.contentEquals(remainingSteps.toIntArray()) }
        val mappedPosition = if (stepIndex >= 0) {
            // That table is indexed by the CFI's character offset and yields the
            // paragraph-relative position; an offset past its end gives null.
            entry.textOffsets.getOrNull(stepIndex)?.getOrNull(sourceOffset)
        } else {
            null
        }
        if (mappedPosition != null) return mappedPosition

        // A paragraph with no offset tables accepts only the tail [1] and keeps the offset, e.g.
        // tail [1] with offset 4 gives 4; any other tail fails.
        return if (entry.textOffsets.isEmpty() && remainingSteps == listOf(1)) sourceOffset else null
    }

    private fun decodeEndpoint(
        spineIndex: Int,
        endpoint: CFIUtil.CfiPosition,
    ): DecodedEndpoint? {
        // steps gives the endpoint's step path and offset its character offset, as the rest of this
        // class uses them.
        val fullSteps = endpoint.steps.toIntArray()
        // The search covers only chapters of this spine item, so a path that matches a paragraph
        // in another spine item is not found.
        val (chapterIndex, entry) =
            sourceTable.findChapterBySpineAndSteps(spineIndex, fullSteps) ?: return null
        // 解码不做文本校正：段落自身步之后的剩余步由 resolveParagraphOffset 映射为段内偏移。
        val remainingSteps = fullSteps.drop(entry.elementSteps.size)
        // A null here means the tail or offset has no mapping, so the endpoint fails even though a
        // paragraph matched.
        val chapterPosition = resolveParagraphOffset(entry, remainingSteps, endpoint.offset) ?: return null
        // Example: full steps [4,2,6,3] and elementSteps [4,2,6] leave tail [3]; if that maps
        // offset 5 to 7 and chapterStart is 120, the result is position 127.
        return DecodedEndpoint(
            chapterIndex = chapterIndex,
            chapterPosition = entry.chapterStart + chapterPosition,
        )
    }

    /**
     * 导航起点解码：先按 [decodeEndpoint] 解码；失败且 offset==0 时，
     * 依次回退到该步前缀下的首个后代段落、元素位置表。
     */
    private fun decodeNavigationStartEndpoint(
        spineIndex: Int,
        endpoint: CFIUtil.CfiPosition,
    ): DecodedEndpoint? {
        // An exact paragraph match always wins; the fallbacks below run only when it fails.
        decodeEndpoint(spineIndex, endpoint)?.let { return it }

        // 带段内 offset 的 CFI 不做回退，仅 offset==0 时才继续。
        if (endpoint.offset != 0) return null

        // (a) 该步前缀下的首个后代段落，取其段首；
        // (b) 否则查元素位置表。
        return sourceTable.findFirstDescendantBySpineAndSteps(spineIndex, endpoint.steps.toIntArray())
            ?.let { (chapterIndex, entry) ->
                DecodedEndpoint(chapterIndex, entry.chapterStart)
            }
            ?: sourceTable.findElementPositionBySpineAndSteps(spineIndex, endpoint.steps)
                ?.let { (chapterIndex, chapterPosition) ->
                    Log.d(
                        TAG,
                        "CFI element navigation: spine=$spineIndex steps=${endpoint.steps} chapter=$chapterIndex position=$chapterPosition",
                    )
                    // The element table already holds a chapter position, so no paragraph entry or
                    // offset mapping is involved.
                    DecodedEndpoint(chapterIndex, chapterPosition)
                }
    }

    /**
     * Inverse of resolveParagraphOffset: it scans the text nodes' offset tables in textSteps order
     * and returns the first node and source index holding the paragraph offset. Example:
     * chapterStart 120 and position 127 give offset 7; if textOffsets[1] holds 7 at index 5, the
     * result is elementSteps plus textSteps[1] with offset 5. A paragraph with no tables never
     * yields a position.
     */
    private fun encodeEndpoint(
        entry: ParagraphEntry,
        chapterPosition: Int,
    ): CFIUtil.CfiPosition? {
        val paragraphOffset = chapterPosition - entry.chapterStart
        // A position before the paragraph start cannot belong to this paragraph.
        if (paragraphOffset < 0) return null

        entry.textOffsets.forEachIndexed { stepIndex, offsets ->
            val sourceOffset = offsets.indexOf(paragraphOffset)
            if (sourceOffset >= 0) {
                // A table with no step path at the same index is skipped, and the search goes on
                // to the next table.
                val tailSteps = entry.textSteps.getOrNull(stepIndex) ?: return@forEachIndexed
                return CFIUtil.CfiPosition(
                    entry.elementSteps.toList() + tailSteps.toList(),
                    sourceOffset,
                )
            }
        }
        return null
    }

    private fun extractCfi(locator: Locator): String? {
        return locator.locations.fullCfi
    }

    /**
     * chapterPosition is measured from the chapter start: the paragraph start plus the offset
     * inside the paragraph.
     */
    private data class DecodedEndpoint(
        val chapterIndex: Int,
        val chapterPosition: Int,
    )

    // -- 只读解码 API --

    /**
     * 从 Locator 提取 CFI 并解码为 (chapterIndex, chapterPosition)。
     */
    fun decode(locator: Locator): Pair<Int, Int>? {
        /**
         * A locator without a full CFI fails here before any metric outcome is recorded.
         */
        val cfi = extractCfi(locator) ?: return null
        return decodeCfi(cfi)
    }

    /**
     * 从 CFI 字符串解码为 (chapterIndex, chapterPosition)。
     */
    fun decodeCfi(cfi: String): Pair<Int, Int>? {
        // An unparseable string is counted as TOTAL_FAIL, the same as a CFI that parses but
        // matches nothing.
        val parts = CFIUtil.parse(cfi)
        if (parts == null) {
            recordOutcome(DecodeOutcome.TOTAL_FAIL)
            return null
        }
        // Only the start of the parsed range is decoded, with the navigation fallbacks, so a range
        // CFI decodes to its starting point.
        val result = decodeNavigationStartEndpoint(
            spineIndex = parts.packagePath.spineRealIndex,
            endpoint = parts.partialRange.start,
        )
        if (result != null) {
            recordOutcome(DecodeOutcome.SUCCESS)
            return result.chapterIndex to result.chapterPosition
        }
        recordOutcome(DecodeOutcome.TOTAL_FAIL)
        return null
    }

    /**
     * CFI range → 章节内范围。
     *
     * - 起始端点首步为 2 → null
     * - 跨章节 / 顺序倒置 / decode 失败 → null
     */
    fun decodeRangeCfi(cfi: String): NativeChapterRange? {
        // Unparseable input returns null without recording a metrics outcome.
        val parts = CFIUtil.parse(cfi) ?: return null

        val firstStep = parts.partialRange.start.steps.firstOrNull()
        if (firstStep == 2) return null

        val spineIndex = parts.packagePath.spineRealIndex

        // Both endpoints use the strict decode without navigation fallbacks, and both use the
        // single spine index from the shared package path.
        val start = decodeEndpoint(spineIndex, parts.partialRange.start) ?: return null
        val end = decodeEndpoint(spineIndex, parts.partialRange.end) ?: return null

        // Example: start (3, 40) with end (3, 25) is rejected as inverted, and start (3, 40) with
        // end (4, 2) as crossing chapters; equal positions are accepted as an empty range.
        if (start.chapterIndex != end.chapterIndex || end.chapterPosition < start.chapterPosition) {
            return null
        }
        return NativeChapterRange(start.chapterIndex, start.chapterPosition, end.chapterPosition)
    }

    /**
     * 章内位置 → 携带 CFI 的 `Locator`。
     */
    fun encode(chapterIndex: Int, chapterPos: Int): Locator? {
        // The CFI is built first, so a position that cannot be encoded yields no locator even when
        // the chapter's spine entry exists.
        val cfi = encodeToCfi(chapterIndex, chapterPos) ?: return null
        val spineRange = sourceTable.findSpineByChapter(chapterIndex) ?: return null
        // A blank spine href is replaced by the literal placeholder, so the locator still gets a
        // URL.
        val href = Url(spineRange.href.ifBlank { "placeholder" })
            ?: Url("placeholder")!!
        // The end is null, so the locator marks a single point rather than a range.
        val globalPos = NativeChapterRange(chapterIndex, chapterPos, null)
        // The CFI is stored in otherLocations, and NativeChapterLocations.write adds the chapter
        // position on top; a null from write means no locator is returned.
        val base = Locator.Locations(otherLocations = otherLocationsForCfi(cfi))
        val locations = NativeChapterLocations.write(base, globalPos) ?: return null
        // The media type is always XHTML, and the title is null.
        return Locator(href, MediaType.XHTML, null, locations)
    }

    /**
     * 编码阅读进度：范围 CFI 优先，失败时退化为开始端点的点 CFI。
     *
     * @return CFI（范围或点），或 null
     */
    fun encodeProgressCfi(
        chapterIndex: Int,
        charStart: Int,
        charEnd: Int,
    ): String? {
        // Example: if charEnd has no offset-table entry, the range fails and the point CFI for
        // charStart is returned; the result is null only when both fail.
        return encodeRangeCfi(chapterIndex, charStart, charEnd)
            ?: encodeToCfi(chapterIndex, charStart)
    }

    /**
     * 编码阅读进度 CFI range。
     *
     * @return 有效 CFI range，或 null
     */
    fun encodeRangeCfi(
        chapterIndex: Int,
        charStart: Int,
        charEnd: Int,
    ): String? {
        // Negative starts and reversed bounds are rejected, but charStart == charEnd is allowed.
        if (charStart < 0 || charStart > charEnd) return null
        val packagePath = resolvePackagePath(chapterIndex) ?: return null
        // Each bound is matched to the paragraph starting at or below it, so start and end may lie
        // in different paragraphs.
        val startEntry = sourceTable.findParagraphByChapterPos(chapterIndex, charStart) ?: return null
        val endEntry = sourceTable.findParagraphByChapterPos(chapterIndex, charEnd) ?: return null
        // No element-only fallback exists here, unlike encodeToCfi, so a paragraph without
        // text-node tables makes the whole range fail.
        val start = encodeEndpoint(startEntry, charStart) ?: return null
        val end = encodeEndpoint(endEntry, charEnd) ?: return null
        // The ordering comes from CfiPosition's own comparison of the encoded endpoints, not from
        // the character positions.
        if (start > end) return null
        // The range is rendered as the partial-CFI string and then joined to the package path.
        return CFIUtil.CfiParts(
            packagePath,
            CFIUtil.CfiRange(start, end).toString(),
        ).toCfiString()
    }

    /**
     * 编码章内位置为 CFI。
     *
     * @param chapterPos 章内字符位置
     * @return CFI 字符串，或 null
     */
    fun encodeToCfi(chapterIndex: Int, chapterPos: Int): String? {
        // Any position inside a paragraph resolves to that paragraph's entry; the package path is
        // resolved only after that lookup succeeds.
        val entry = sourceTable.findParagraphByChapterPos(chapterIndex, chapterPos) ?: return null
        val packagePath = resolvePackagePath(chapterIndex) ?: return null
        val partialCfi = if (entry.textSteps.isNotEmpty()) {
            // 有文本节点映射：编码为带段内 offset 的点。
            val position = encodeEndpoint(entry, chapterPos) ?: return null
            position.toString()
        } else {
            // 无文本节点映射：只编码段落元素自身的步。
            val elementId = entry.elementSteps.joinToString("/")
            "/$elementId"
        }
        return CFIUtil.CfiParts(
            packagePath,
            partialCfi,
        ).toCfiString()
    }

    /** 快捷方法：直接从 packagePath + partialCfi 字符串解码。 */
    fun decode(packagePath: String, partialCfi: String): Pair<Int, Int>? {
        // Blank parts return null without a metrics record; otherwise the joined CFI goes through
        // decodeCfi, including its metrics.
        if (packagePath.isBlank() || partialCfi.isBlank()) return null
        val cfi = CFIUtil.buildCfi(packagePath, partialCfi)
        return decodeCfi(cfi)
    }

    /**
     * Builds the package-document path for the chapter's spine item; null when the chapter has no
     * spine range.
     */
    private fun resolvePackagePath(chapterIndex: Int): String? {
        val spineRange = sourceTable.findSpineByChapter(chapterIndex) ?: return null
        // Negative spine indices are rejected before any step is computed.
        if (spineRange.spineItemIndex < 0) return null
        // spine 第 N 项在 package 文档中的步为 (N + 1) * 2
        val refStep = (spineRange.spineItemIndex + 1) * 2
        // Example: spineItemIndex 3 gives step 8, and with itemrefId "c4" the path is "/6/8[c4]";
        // an empty id leaves out the brackets.
        return buildString {
            append("/6/")
            append(refStep)
            if (spineRange.itemrefId.isNotEmpty()) {
                append('[')
                append(spineRange.itemrefId)
                append(']')
            }
        }
    }

    companion object {
        private const val TAG = "NativeLocatorCodec"
    }
}
