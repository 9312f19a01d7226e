/*
 * Converts a finished native text selection into a selection record and hands it to the listener.
 * It clamps the positions to the chapter text and encodes a range CFI with a per-chapter or shared
 * codec. It then merges the CFI parts and translation metadata into a Locator's other locations,
 * writes the chapter range, and attaches up to CONTEXT_LEN characters of context on each side.
 * When translation coverage for the same chapter contains source text with a valid offset pair,
 * those offsets replace the raw selection positions. Cancel and transient-dismiss calls pass
 * straight through to the listener.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log

import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode

import org.readium.r2.shared.util.cfi.CFIUtil

import app.translation.NativeTranslationSnapshot
import app.translation.NativeTranslationSelectionCoverage as SelectionCoverage
import app.translation.NativeTranslationSelectionRange as SelectionRange

import java.security.MessageDigest

import org.readium.r2.shared.publication.Locator
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType


/**
 * Turns a native text selection into [EnhancedSelectionData] carrying a range CFI,
 * a [Locator] with text context and optional translation locations.
 */
class NativeSelectionAdapter(
    private var codec: NativeLocatorCodec? = null,
    private val codecForChapter: ((Int) -> NativeLocatorCodec?)? = null,
) {

    /**
     * When null, onSelectionCompleted still builds the whole record but delivers it nowhere.
     */
    var listener: SelectionListener? = null

    /**
     * Called only when onSelectionCompleted gets a translation range for the same chapter; a null
     * provider or snapshot adds no translation locations.
     */
    var translationSnapshotProvider: (() -> NativeTranslationSnapshot?)? = null

    /**
     * selectStartPos and sourceSelectionLength come from the clamped final positions, not the
     * caller's raw ones. parsedCfi is empty when no codec could encode the range.
     */
    data class EnhancedSelectionData(
        val chapterIndex: Int,
        val selectStartPos: Int,
        val sourceSelectionLength: Int,
        val translationSourceParagraphIndex: Int?,
        val selectedText: String,
        val parsedCfi: String,
        val locator: Locator,
        val textWithBeforeAfter: String,
        val ctxBefore: String,
        val ctxAfter: String,
    )

    /**
     * Empty when the end paragraph precedes the start. Translation alone gives TRANSLATION_ONLY,
     * and neither flag set also falls through to SOURCE_ONLY.
     */
    private fun createTranslationCoverageLocations(coverage: SelectionCoverage): Map<String, Any> {
        if (coverage.endParagraphIndex < coverage.startParagraphIndex) return emptyMap()
        val mode = if (coverage.containsTranslation && coverage.containsSource) {
            NativeTranslationHighlightCoverageMode.SOURCE_AND_TRANSLATION
        } else if (coverage.containsTranslation) {
            NativeTranslationHighlightCoverageMode.TRANSLATION_ONLY
        } else {
            NativeTranslationHighlightCoverageMode.SOURCE_ONLY
        }
        return buildMap {
            put("translationHighlightCoverageMode", mode.name)
            put("translationHighlightStartParagraph", coverage.startParagraphIndex)
            put("translationHighlightEndParagraph", coverage.endParagraphIndex)
            val start = coverage.sourceStartOffset
            val end = coverage.sourceEndOffsetExclusive
            // Offsets are written only as a non-empty pair, so start 10 with end 10, or a missing
            // end, leaves both keys out.
            if (start != null && end != null && end > start) {
                put("translationHighlightSourceStartOffset", start)
                put("translationHighlightSourceEndOffset", end)
            }
        }
    }

    /**
     * Each early return empties the whole result, so all seven keys appear together or none do;
     * both range ends must have non-empty translated text.
     */
    private fun createTranslationLocations(range: SelectionRange): Map<String, Any> {
        val snapshot = translationSnapshotProvider?.invoke() ?: return emptyMap()
        val targetLanguage = snapshot.targetLanguage?.takeIf { it.isNotBlank() } ?: return emptyMap()
        val startParagraph = snapshot.getParagraph(range.chapterIndex, range.startParagraphIndex) ?: return emptyMap()
        val startText = startParagraph.translation?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        val endParagraph = snapshot.getParagraph(range.chapterIndex, range.endParagraphIndex) ?: return emptyMap()
        val endText = endParagraph.translation?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        // Offsets are clamped to the translation's length, so offset 50 against a 40-character
        // translation becomes 40. Hashes are taken over the full translated paragraph text.
        return mapOf(
            "translationSelectionTargetLanguage" to targetLanguage,
            "translationSelectionStartParagraph" to range.startParagraphIndex,
            "translationSelectionStartOffset" to range.startOffset.coerceIn(0, startText.length),
            "translationSelectionStartTextHash" to sha256(startText),
            "translationSelectionEndParagraph" to range.endParagraphIndex,
            "translationSelectionEndOffset" to range.endOffsetExclusive.coerceIn(0, endText.length),
            "translationSelectionEndTextHash" to sha256(endText),
        )
    }

    /**
     * When a resolver is given, its answer is used even if it is null; the shared codec applies
     * only when there is no resolver.
     */
    private fun resolveCodec(chapterIndex: Int): NativeLocatorCodec? {
        val resolver = codecForChapter ?: return codec
        return resolver(chapterIndex)
    }

    /**
     * Each byte becomes two lowercase hex digits, which yields a 64-character string.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Only onSelection lacks a default, so a lambda can serve as a listener; the other two default
     * to doing nothing.
     */
    fun interface SelectionListener {
        fun onSelection(data: EnhancedSelectionData)
        fun onSelectionCancelled() {}
        fun onSelectionMenuTransientDismiss() {}
    }

    /**
     * Has no effect on encoding while a chapter resolver is present, because resolveCodec ignores
     * the shared codec then.
     */
    fun setCodec(codec: NativeLocatorCodec?) {
        this.codec = codec
    }

    /**
     * Picks the codec the same way as onSelectionCompleted but does no clamping; returns null when
     * no codec is available.
     */
    internal fun buildSelectionCfi(chapterIndex: Int, startPos: Int, endPos: Int): String? {
        val activeCodec = resolveCodec(chapterIndex)
        return activeCodec?.encodeRangeCfi(chapterIndex, startPos, endPos)
    }

    fun notifySelectionMenuTransientDismiss() {
        listener?.onSelectionMenuTransientDismiss()
    }

    fun onSelectionCompleted(
        chapterIndex: Int,
        selectStartPos: Int,
        selectEndPos: Int,
        selectedText: String,
        chapterFullText: String,
        translationSelectionRange: SelectionRange? = null,
        translationSelectionCoverage: SelectionCoverage? = null,
    ) {
        val activeCodec = resolveCodec(chapterIndex)
        // A covered source range of this chapter takes precedence over the raw selection positions.
        val sourceCfiRange = translationSelectionCoverage
            ?.takeIf { it.chapterIndex == chapterIndex && it.containsSource }
        val sourceStart = sourceCfiRange?.sourceStartOffset
        val sourceEnd = sourceCfiRange?.sourceEndOffsetExclusive
        // Coverage offsets replace the raw positions only as a pair with end greater than start;
        // otherwise both raw positions are kept.
        val patchedStart = if (sourceStart != null && sourceEnd != null && sourceEnd > sourceStart) sourceStart else selectStartPos
        val patchedEnd = if (sourceStart != null && sourceEnd != null && sourceEnd > sourceStart) sourceEnd else selectEndPos
        // Clamping keeps the later substring calls in bounds; for example, start 5 and end 900 on
        // 800-character text become 5 and 800. Reversed positions then end the call without
        // notifying the listener.
        val finalStart = patchedStart.coerceIn(0, chapterFullText.length)
        val finalEnd = patchedEnd.coerceIn(0, chapterFullText.length)
        if (finalEnd < finalStart) {
            Log.w(TAG, "Skip invalid selection position: chapterIndex=$chapterIndex, charStart=$finalStart, charEnd=$finalEnd")
            return
        }
        // A missing CFI does not stop the selection: the record still reaches the listener, with
        // no CFI parts and an empty parsedCfi.
        val parsedCfi = activeCodec?.encodeRangeCfi(chapterIndex, finalStart, finalEnd)
        if (parsedCfi == null) Log.w(TAG, "Standard range CFI unavailable; disable highlight persistence: chapterIndex=$chapterIndex, charStart=$finalStart, charEnd=$finalEnd")
        val parsedLocations = parsedCfi?.let(CFIUtil::splitCfi)
            ?.let { CFIUtil.withCfiParts(Locator.Locations(), it).otherLocations } ?: emptyMap()
        val translationCoverageLocations = translationSelectionCoverage
            ?.takeIf { it.chapterIndex == chapterIndex }
            ?.let(::createTranslationCoverageLocations)
            ?: emptyMap()
        val translationLocations = translationSelectionRange
            ?.takeIf { it.chapterIndex == chapterIndex }
            ?.let(::createTranslationLocations)
            ?: emptyMap()
        // Without a codec, the locator falls back to a fixed href with empty locations, so the
        // chapter range written below is its only position data.
        val locatorBase = activeCodec?.encode(chapterIndex, finalStart) ?: Locator(
            href = Url("placeholder")!!,
            mediaType = MediaType.HTML,
            locations = Locator.Locations(),
        )
        // When keys repeat, later maps win, so coverage keys override translation keys, which
        // override CFI parts.
        val locatorWithLocations = locatorBase.copy(
            locations = locatorBase.locations.copy(otherLocations = parsedLocations + translationLocations + translationCoverageLocations),
        )
        // A null result from writing the chapter range ends the call without notifying the
        // listener, and logs the same message as a reversed position.
        val baseLocations =
            NativeChapterLocations.write(
                locatorWithLocations.locations,
                NativeChapterRange(chapterIndex, finalStart, finalEnd),
            )
                ?: run {
                    Log.w(TAG, "Skip invalid selection position: chapterIndex=$chapterIndex, charStart=$finalStart, charEnd=$finalEnd")
                    return
                }

        // Context is cut short at the text edges; finalStart 5 gives a five-character ctxBefore.
        val ctxBefore = chapterFullText.substring((finalStart - CONTEXT_LEN).coerceAtLeast(0), finalStart)
        val ctxAfter = chapterFullText.substring(finalEnd, (finalEnd + CONTEXT_LEN).coerceAtMost(chapterFullText.length))
        val locator = locatorWithLocations.copy(locations = baseLocations, text = Locator.Text(ctxBefore, selectedText, ctxAfter))

        // A zero-width selection still reports length 1, for example finalStart 10 and finalEnd
        // 10.
        val data = EnhancedSelectionData(
            chapterIndex = chapterIndex,
            selectStartPos = finalStart,
            sourceSelectionLength = (finalEnd - finalStart).coerceAtLeast(1),
            translationSourceParagraphIndex = translationSelectionRange?.startParagraphIndex,
            selectedText = selectedText,
            parsedCfi = parsedCfi.orEmpty(),
            locator = locator,
            textWithBeforeAfter = ctxBefore + selectedText + ctxAfter,
            ctxBefore = ctxBefore,
            ctxAfter = ctxAfter,
        )
        listener?.onSelection(data)
    }

    fun onSelectionCancelled() {
        listener?.onSelectionCancelled()
    }

    companion object {
        private const val TAG = "NativeSelectionAdapter"
        /**
         * Maximum number of characters of surrounding context taken on each side of the selection.
         */
        private const val CONTEXT_LEN = 16
    }
}
