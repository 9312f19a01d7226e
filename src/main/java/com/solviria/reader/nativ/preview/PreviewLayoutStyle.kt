package com.solviria.reader.nativ.preview

import android.text.TextPaint

/**
 * How [NativeTextPreviewView] lays its text out, taken from the native reader's appearance so the
 * preview breaks and spaces lines like the page: [paint] (size, colour, font), the first line of a
 * paragraph indented by [indentWidth] px when the reader indents ([paragraphIndent] not empty),
 * [lineSpacingExtra] px between lines and [paragraphSpacing] px after a paragraph, lines justified
 * to full width with [fullJustify], spare height spread between lines with [textBottomJustify],
 * CJK line breaking (any character, no closing punctuation at a line start) with [useZhLayout],
 * and lines no wider than [layoutWidth] px (0: the view's width).
 */
data class PreviewLayoutStyle(
    val paint: TextPaint,
    val paragraphIndent: String,
    val lineSpacingExtra: Float,
    val textBottomJustify: Boolean,
    val indentWidth: Float,
    val useZhLayout: Boolean,
    val fullJustify: Boolean,
    val layoutWidth: Int,
    val paragraphSpacing: Float,
)
