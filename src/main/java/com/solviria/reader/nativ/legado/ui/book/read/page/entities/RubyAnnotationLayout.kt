/*
 * Geometry for ruby annotations drawn above base text at half its size with a one-pixel gap; the
 * clip top reaches up by that overflow but never above the view.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities


private const val RUBY_TEXT_SCALE = 0.50f
private const val RUBY_BASE_GAP_PX = 1f

internal fun rubyAnnotationClipTop(
    contentTop: Float,
    viewTop: Float,
    largestBaseFontHeight: Float
): Float {
    return (contentTop - rubyAnnotationTopOverflow(largestBaseFontHeight)).coerceAtLeast(viewTop)
}

internal fun rubyAnnotationTopOverflow(baseFontHeight: Float): Float {
    // A negative height counts as zero, e.g. height 20 gives 11px overflow.
    return (baseFontHeight).coerceAtLeast(0f) * RUBY_TEXT_SCALE + RUBY_BASE_GAP_PX
}

internal fun rubyAnnotationBaseline(baseGlyphTop: Float, rubyDescent: Float): Float {
    return baseGlyphTop - RUBY_BASE_GAP_PX - rubyDescent
}

internal fun rubyAnnotationTextSize(baseTextSize: Float): Float {
    return baseTextSize * RUBY_TEXT_SCALE
}
