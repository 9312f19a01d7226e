/*
 * Builds the styled preview text for TTS. buildSpannedText layers a first-line indent per
 * paragraph, extra space after each paragraph, a paragraph marker over the highlighted range and a
 * glow span on the current word. pickRangeForTick splits the highlighted range into words, or
 * single characters for Chinese and Japanese, and picks one by tick in a repeating cycle. Its
 * result is what callers pass as characterRange.
 */
package com.solviria.app.reader.widget

import android.graphics.Paint
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.page.uistate.TtsParagraphStyle
import java.text.BreakIterator
import java.util.Locale

fun buildSpannedText(
    source: String,
    highlightRange: IntRange,
    characterRange: IntRange?,
    state: TtsDisplaySettingsUiState,
    palette: TtsHighlightPalette,
    designPixelScale: Float,
    underlineWidth: Float,
    underlineOffset: Float,
    dashLength: Float,
    layoutProvider: () -> Layout?,
    firstLineIndent: Int = 0,
    paragraphSpacing: Int = 0,
): SpannableString {
    // markerColor is non-null only when the marker is on and the style is BACKGROUND. That is
    // exactly the branch below that calls requireNotNull.
    val markerColor = palette.range.takeIf {
        state.paragraphMarkerEnabled && state.paragraphStyle == TtsParagraphStyle.BACKGROUND
    }
    return SpannableString(source).apply {
        // Each paragraph, including its trailing newline, gets its own span, so only its first
        // line is indented. For "ab\ncd" the spans cover [0,3) and [3,5).
        if (firstLineIndent > 0) {
            var paragraphStart = 0
            while (paragraphStart < length) {
                val paragraphEnd = source.indexOf('\n', startIndex = paragraphStart)
                    .let { newlineIndex -> if (newlineIndex < 0) length else newlineIndex + 1 }
                setSpan(
                    LeadingMarginSpan.Standard(firstLineIndent, 0),
                    paragraphStart,
                    paragraphEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                // The next paragraph starts just after the newline; the final paragraph ends at
                // length, which ends the loop.
                paragraphStart = paragraphEnd
            }
        }
        // One LineHeightSpan covers the whole text and is consulted for every line, but only adds
        // space to lines ending a paragraph.
        if (paragraphSpacing > 0) {
            setSpan(
                LineHeightSpan { text, start, end, spanStartV, lineTop, fm ->
                    addParagraphSpacing(paragraphSpacing, text, start, end, spanStartV, lineTop, fm)
                },
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // highlightRange is inclusive, so the span ends at last + 1; the range 4..9 covers
        // characters 4 to 9.
        if (state.paragraphMarkerEnabled) {
            setSpan(
                when (state.paragraphStyle) {
                    TtsParagraphStyle.BACKGROUND -> TtsLineHighlightSpan(
                        range = highlightRange,
                        color = requireNotNull(markerColor),
                        layoutProvider = layoutProvider,
                    )

                    // Both underline styles share one span class; the dashed flag tells them
                    // apart.
                    TtsParagraphStyle.SOLID_UNDERLINE,
                    TtsParagraphStyle.DASHED_UNDERLINE -> PageUnderlineSpan(
                        range = highlightRange,
                        color = palette.exact,
                        width = underlineWidth,
                        offset = underlineOffset,
                        dashLength = dashLength,
                        dashed = state.paragraphStyle == TtsParagraphStyle.DASHED_UNDERLINE,
                        layoutProvider = layoutProvider,
                    )
                },
                highlightRange.first,
                highlightRange.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // The glow span covers the tick's word, with the end converted from inclusive to exclusive
        // as above.
        characterRange?.let {
            setSpan(
                CharacterGlowSpan(
                    textColor = palette.exact,
                    glowParameters = createGlowParameters(state.glowIntensity),
                    glowColor = palette.glow,
                    designPixelScale = designPixelScale,
                ),
                it.first,
                it.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }
}

/**
 * Only a line whose last character is a newline gets its descent and bottom raised by spacing.
 * Space is therefore added below each paragraph, but not after a final paragraph that has no
 * trailing newline.
 */
private fun addParagraphSpacing(
    spacing: Int, text: CharSequence, start: Int, end: Int,
    spanStartV: Int, lineTop: Int, fm: Paint.FontMetricsInt,
) {
    if (end > 0 && text[end - 1] == '\n') {
        fm.descent += spacing
        fm.bottom += spacing
    }
}

/**
 * 将原文中连续的多个换行合并为一个。
 */
fun collapseNewlines(source: String): String {
    // "a\n\n\nb" becomes "a\nb". Only '\n' runs merge, so "\r\n\r\n" stays as it is.
    return source.replace(Regex("\n+"), "\n")
}

fun pickRangeForTick(
    text: String,
    highlightRange: IntRange,
    tick: Int,
    locale: Locale,
): IntRange? {
    // An empty text has no segments, so no word is picked.
    if (text.isEmpty()) {
        return null
    }
    // Both ends are clamped to the text: a range of 5..20 on a 12-character text scans [5,12). end
    // is never below start.
    val start = highlightRange.first.coerceIn(0, text.length)
    val end = (highlightRange.last + 1).coerceIn(start, text.length)
    val languageCode = locale.language
    // Chinese and Japanese step one character at a time; other languages step by word.
    val isCjk = languageCode == "zh" || languageCode == "ja"
    val iterator = if (isCjk) {
        BreakIterator.getCharacterInstance(locale)
    } else {
        BreakIterator.getWordInstance(locale)
    }
    iterator.setText(text)

    val segments = mutableListOf<IntRange>()
    // If start falls inside a segment, the scan begins at the next boundary, so a partial word at
    // the start is skipped.
    var segmentStart = if (iterator.isBoundary(start)) start else iterator.following(start)
    while (segmentStart != BreakIterator.DONE && segmentStart < end) {
        val nextBoundary = iterator.next()
        // A segment that runs past end, or the text's last boundary, ends the scan without being
        // kept.
        if (nextBoundary == BreakIterator.DONE || nextBoundary > end) {
            break
        }
        if (segmentStart < nextBoundary) {
            val segmentText = text.substring(segmentStart, nextBoundary)
            // 中日文只跳过空白字符，其他语言只保留含字母或数字的片段
            if (segmentText.any { ch -> if (isCjk) !ch.isWhitespace() else Character.isLetterOrDigit(ch) }) {
                // Kept segments are inclusive ranges ending one before the next boundary.
                segments += segmentStart until nextBoundary
            }
        }
        segmentStart = nextBoundary
    }
    // floorMod keeps negative ticks in range. With 3 segments, tick 4 picks index 1 and tick -1
    // picks index 2. No segments gives null.
    return segments.takeIf { it.isNotEmpty() }?.let { it[Math.floorMod(tick, it.size)] }
}

/** The preview body as the settings screen shows it: runs of newlines collapsed to one. */
fun String.formatPreviewText(): String = collapseNewlines(this)

/** The word (or CJK character) the follow marker is on at [tick] inside [highlightRange]. */
fun String.findFollowRange(highlightRange: IntRange, tick: Int, locale: Locale): IntRange? =
    pickRangeForTick(this, highlightRange, tick, locale)

/**
 * The settings screen's name for [buildSpannedText]. Sizes as the native preview gets them
 * (TtsDecoration.buildNativeStyle): glow blur at half a dp per design unit ([paragraphHeight]),
 * underline [paragraphStrokeWidth] wide and [paragraphIndentWidth] below the text, dashes
 * [followGradientHeight] long; [bodyLineHeight] is the space after each paragraph.
 */
fun String.buildHighlightedText(
    highlightRange: IntRange,
    followRange: IntRange?,
    state: TtsDisplaySettingsUiState,
    palette: TtsHighlightPalette,
    paragraphHeight: Float,
    paragraphStrokeWidth: Float,
    paragraphIndentWidth: Float,
    followGradientHeight: Float,
    layoutProvider: () -> Layout?,
    bodyLineHeight: Int,
): SpannableString = buildSpannedText(
    source = this,
    highlightRange = highlightRange,
    characterRange = followRange,
    state = state,
    palette = palette,
    designPixelScale = paragraphHeight,
    underlineWidth = paragraphStrokeWidth,
    underlineOffset = paragraphIndentWidth,
    dashLength = followGradientHeight,
    layoutProvider = layoutProvider,
    paragraphSpacing = bodyLineHeight,
)
