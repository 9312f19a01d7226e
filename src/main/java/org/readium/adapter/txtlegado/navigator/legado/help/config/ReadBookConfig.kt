/*
 * Keeps the TXT reader's style settings in one process-wide object, and its property setters push
 * the values the layout engine needs into ReaderStyleConfig. Kotlin initializers don't run
 * setters, so ReaderStyleConfig only sees a value once it is assigned here. Font sizes and
 * paddings are computed on each read from the scale factors and the private base constants.
 */
package org.readium.adapter.txtlegado.navigator.legado.help.config

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.Keep
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import kotlin.math.roundToInt
import util.dpToPx
import util.fontScale

/**
 * The TXT navigator's reading style. Values the layout engine uses are written through to
 * [ReaderStyleConfig], which ChapterProvider lays pages out from.
 */
@Keep
object ReadBookConfig {


    var bg: Drawable? = null
        set(value) { field = value; ReaderStyleConfig.background = value }
    var bgMeanColor: Int = Color.parseColor("#ffffff")
        set(value) { field = value; ReaderStyleConfig.bgColor = value }
    var textColor: Int= Color.parseColor("#E6000000")
        set(value) { field = value; ReaderStyleConfig.textColor = value }
    val accentColor: Int= Color.parseColor("#263238")
    var bgAlpha = 100
        set(value) { field = value; ReaderStyleConfig.backgroundTintAlpha = value }
    var textFullJustify = false
        set(value) { field = value; ReaderStyleConfig.textJustify = value }
    /**
     * Always true, and with no setter, bottom justification cannot be switched off.
     */
    val textBottomJustify: Boolean get() = true
    const val paragraphIndent = "　　"
    var contentInsetTop: Int = 0
    var contentInsetBottom: Int = 0
    var underline: Boolean = false
    var paragraphSpacingFactor: Float = 0.0f
    var letterSpacing: Float = 0.0f
        set(value) { field = value; ReaderStyleConfig.letterSpacing = value }
    var textBold: Int = 0
    var useZhLayout: Boolean = false
    var bgBlurRadius: Float = 0.0f
        set(value) { field = value; ReaderStyleConfig.backgroundBlurRadius = value }

    var autoReadSpeed: Int = 10

    var titleMode:Int =0


    /**
     * Only titleMode 1 makes this true; every other value, including the default 0, yields false.
     */
    val isMiddleTitle get() = titleMode == 1

    val titleFontSize: Float
        get() {
              return fontScale(fontSizeScaleFactor.toFloat()) * baseTitleFontSize
        }
    /**
     * Both sizes run the factor through fontScale and multiply it by a 16f base, so title and
     * content sizes stay equal while the two bases match.
     */
    val contentFontSize get() = fontScale(fontSizeScaleFactor.toFloat()) * baseContentFontSize
     val paddingLeft get() = paddingLeft()
     val paddingRight get() = paddingLeft
    val paddingTop get() = contentInsetTop.toFloat()
    val paddingBottom get() = contentInsetBottom.toFloat()

     var textFont: String = ""
        set(value) { field = value; ReaderStyleConfig.fontPath = value }

    var fontSizeScaleFactor = 0.875
        set(value) { field = value; ReaderStyleConfig.textSize = (baseContentFontSize * value).roundToInt() }
    var lineSpacingMultiplier = 1f
    var pageGutterFactor: Double = 1.0
        set(value) {
            field = value
            // Truncates 20 × factor to an Int, so 1.5 gives 30, then copies it to the right side
            // so both margins match.
            ReaderStyleConfig.paddingLeft = basePageGutter.times(value).toInt()
            ReaderStyleConfig.paddingRight = ReaderStyleConfig.paddingLeft
        }
    var selectionBackgroundColor = Color.parseColor("#20007BFF")
    var systemTypefaces: Int =0
    var titleBottomSpacing: Int =0
    var titleTopSpacing: Int=0
    var pageAnim: Int = 1
        set(value) { field = value; ReaderStyleConfig.pageAnim = value }
    private const val baseTitleFontSize = 16f

    private const val baseContentFontSize = 16f
    private const val basePageGutter = 20f//左右边距

    /**
     * Takes the same 20 × factor product truncated to an Int, then converts it from dp to pixels
     * with dpToPx.
     */
    private fun paddingLeft() =
        basePageGutter.times(pageGutterFactor).toInt().dpToPx()


}
