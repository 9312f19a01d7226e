/*
 * Holds text in one of four forms and turns it into a CharSequence only when resolve receives a
 * Context.
 */
package app.image.source

import android.content.Context

/**
 * 文本描述类（支持多种类型）
 */
sealed class TextSpec {
    /**
     * 字符串文本
     */
    data class FromString(var text: String) : TextSpec()

    /**
     * 资源文本
     */
    data class FromResource(val resId: Int) : TextSpec()

    /**
     * CharSequence 文本（支持富文本等）
     */
    data class FromCharSequence(val text: CharSequence) : TextSpec()

    /**
     * resolve passes replaceString as the only format argument. For example, the format "%1$s
     * items" with "3" gives "3 items".
     */
    data class FromFormatResource(val formatResId: Int, val replaceString: String) : TextSpec()

    /**
     * 解析为 CharSequence
     */
    fun resolve(context: Context): CharSequence {
        return when (this) {
            is FromString -> text
            is FromResource -> context.getString(resId)
            is FromCharSequence -> text
            is FromFormatResource -> context.getString(formatResId, replaceString)
        }
    }
}
