/*
 * Builds Typefaces from a font file path or a file descriptor, and sets the variation setting
 * 'wght' 400 when the font identity starts with one of a fixed list of names. getVariationSettings
 * is the single rule that both creation paths and hasVariationSettings use. Below API 26 the
 * path-based method falls back to Typeface.createFromFile and sets no variation.
 */
package app.text

import android.graphics.Typeface
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.FileDescriptor

object FontManager {

    private val SUPPORTED_FONT_NAMES = listOf("思源黑体", "思源黑體")

    /**
     * 创建 Typeface，自动为可变字体应用 'wght' 轴配置。
     * 使用 Typeface.Builder（Android 8.0+）。
     */
    fun createTypeface(fontPath: String): Typeface {
        val variationSettings = getVariationSettings(fontPath)
        // The Builder is used only when the API level is 26 or higher and a setting exists; in
        // every other case the file is loaded as it is.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && variationSettings != null) {
            Typeface.Builder(fontPath)
                .setFontVariationSettings(variationSettings)
                .build()
        } else {
            Typeface.createFromFile(fontPath)
        }
    }

    /**
     * 通过 FileDescriptor 创建 Typeface，可变字体自动配置 'wght' 轴。
     * fontIdentity 用于判断是哪种字体。
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createTypefaceFromDescriptor(
        fileDescriptor: FileDescriptor,
        fontIdentity: String
    ): Typeface {
        val builder = Typeface.Builder(fileDescriptor)
        // A descriptor carries no name, so the identity supplied by the caller alone decides
        // whether the weight axis is set.
        val variationSettings = getVariationSettings(fontIdentity)
        if (variationSettings != null) {
            builder.setFontVariationSettings(variationSettings)
        }
        return builder.build()
    }

    /** 判断字体标识是否需要可变轴配置 */
    fun hasVariationSettings(fontIdentity: String): Boolean {
        return getVariationSettings(fontIdentity) != null
    }

    /** 根据字体标识返回可变轴配置字符串，不需要则返回 null */
    fun getVariationSettings(fontIdentity: String): String? {
        // This is a prefix match, so a listed name followed by any suffix still matches, while an
        // identity that only contains the name further in returns null.
        if (SUPPORTED_FONT_NAMES.any { fontIdentity.startsWith(it) }) {
            return "'wght' 400"
        }
        return null
    }
}
