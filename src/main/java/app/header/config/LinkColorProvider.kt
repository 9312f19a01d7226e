/*
 * Keeps shared styling values in one Kotlin object, each starting at a fixed default, so every
 * caller in the process sees the same values. Properties with private setters are read-only from
 * outside, while the rest can be reassigned by anyone. The object is initialized on first access,
 * and defaults that depend on other objects are read at that moment.
 */
package app.header.config

import android.graphics.drawable.Drawable
import reader.style.ThemePalettes

object LinkColorProvider {

    var padding: Int = 12

    var animated: Boolean = true
    var textSize: Int = 4
    var selected: Boolean = false
        private set
    var iconSize: Int = 16
    var titleVisible: Boolean = true
        private set
    var shadowColor: Int = 0x20007BFF
        private set

    var focused: Boolean = false
        private set

    var alpha: Int = 100
    var scale: Float = 0f

    var minWidth: Int = 0
        private set
    var width: Int = 0
        private set
    var cornerRadius: Int = 10
        private set

    var paddingTop: Int = 16
    var pressed: Boolean = false
        private set
    var elevation: Float = 0f
    var iconPadding: Int = 16
        private set

    var spacing: Int = 1
    var paddingBottom: Int = 6
    var strokeWidth: Int = 6
    var visible: Boolean = true
    private var lineHeight: Float = 1.2f
    /**
     * Two ideographic (full-width) spaces, the character used to indent paragraphs in CJK text.
     */
    var indent: String = "　　"
        private set
    var backButtonVisible: Boolean = true
        private set
    var innerPadding: Int = 16
        private set
    var iconTint: Int = 0
        private set
    var hovered: Boolean = false
        private set
    var paddingEnd: Int = 16
    var borderWidth: Int = 2
        private set
    /**
     * Read once, when the object is initialized, so a later change to ThemePalettes.lightPalette
     * does not update this value.
     */
    var textColor: Int = ThemePalettes.lightPalette.textColor
    var maxWidth: Int = 0
        private set
    var tintColor: Int = -1118482
    var background: Drawable? = null

    /**
     * The literal 0xFF333333 is larger than Int.MAX_VALUE, so Kotlin types it as a Long. toInt()
     * keeps the low 32 bits, giving a negative Int with the same bit pattern.
     */
    var backgroundColor: Int = 0xFF333333.toInt()
    var paddingStart: Int = 4
        private set

    var minHeight: Int = 0
        private set
    var titleText: String = ""

    fun prepare() {}

    fun onMeasure(width: Int, height: Int) {}
}
