package com.solviria.reader.nativ.legado.help.config

import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * Reading style of the native (Legado) engine: text layout values set by NativeNavigatorFragment's
 * setters, and the page colours/background it applies. ChapterProvider.upStyle() lays pages out
 * from these values; PageBackgroundHolder draws the page background from them.
 */
object ReaderStyleConfig {

    /** Text size in sp. */
    @Volatile var textSize: Int = 18
    /** Font file path; empty for the system font. */
    @Volatile var fontPath: String = ""
    /** Letter spacing in px (NativeNavigatorFragment.setLetterSpacing; the paints take it in em). */
    @Volatile var letterSpacing: Float = 0f
    /** Line height as a multiple of the text height, times 8 (12 = 1.5). */
    @Volatile var lineSpacingExtra: Int = 12
    /** Extra space after a paragraph, in dp. */
    @Volatile var paragraphSpacing: Int = 8
    @Volatile var firstLineIndent: Boolean = true
    @Volatile var textJustify: Boolean = true
    /** Page margins in dp. */
    @Volatile var paddingLeft: Int = 16
    @Volatile var paddingRight: Int = 16
    @Volatile var paddingTop: Int = 16
    @Volatile var paddingBottom: Int = 16
    /** 0 cover, 1 slide, 2 simulation, 3 scroll, 4 no animation. */
    @Volatile var pageAnim: Int = 0

    @Volatile var textColor: Int = Color.parseColor("#E6000000")
    @Volatile var linkColor: Int = Color.parseColor("#1E88E5")
    @Volatile var visitedLinkColor: Int = Color.parseColor("#8E24AA")
    @Volatile var bgColor: Int = Color.WHITE
    /** Page background source (image or colour); null draws [bgColor]. */
    @Volatile var background: Drawable? = null
    /** Tint over the background image, as a percentage 0..100. */
    @Volatile var backgroundTintAlpha: Int = 100
    /** Blur radius of the background image, >= 0. */
    @Volatile var backgroundBlurRadius: Float = 0f

    /** Base font size for CSS em/rem/% sizes, in sp. */
    val baseFontSize: Float get() = textSize.toFloat()

    /** Paragraph indent: two ideographic spaces when [firstLineIndent] is on. */
    val paragraphIndent: String get() = if (firstLineIndent) "\u3000\u3000" else ""

    val isScroll: Boolean get() = pageAnim == 3

    /** Colour of the page header/footer text (chapter title, page number). */
    @Volatile var headerFooterTextColor: Int = Color.parseColor("#99000000")

    /** Taps on the left/right of a page turn it (otherwise every tap is a plain tap). */
    @Volatile var clickTurnsPage: Boolean = true

    /** One-handed reading: a tap on either side turns forward. */
    @Volatile var oneHandedTurn: Boolean = false

    fun setClickToPage(enabled: Boolean) {
        clickTurnsPage = enabled
    }

    fun setOneHandedMode(enabled: Boolean) {
        oneHandedTurn = enabled
    }
}
