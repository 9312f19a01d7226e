/*
 * Represents a color either as a resource ID or as a ready color int. The resource lookup is
 * deferred until resolve is given a Context.
 */
package app.image.source

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import com.solviria.app.core.R

/**
 * 颜色描述类（支持资源颜色和 Int 类型颜色）
 */
sealed class ColorSpec {
    /**
     * 资源颜色
     */
    data class FromResource(val resId: Int) : ColorSpec()

    /**
     * Int 颜色
     */
    data class FromColorInt(val colorInt: Int) : ColorSpec()

    /**
     * 解析为具体的 Int 颜色
     */
    fun resolve(context: Context): Int {
        /**
         * The when covers every sealed subclass without an else, so adding a subclass fails to
         * compile until it is handled here. The null theme means resource colors resolve without a
         * theme.
         */
        return when (this) {
            is FromResource -> ResourcesCompat.getColor(context.resources, resId, null)
            is FromColorInt -> colorInt
        }
    }
    companion object {
        // 常用颜色资源
        val text1 = FromResource(R.color.core_color_text_1)
        val text2 = FromResource(R.color.core_color_text_2)
        private val text3 = FromResource(R.color.core_color_text_3)
        private val textPrimary = FromResource(R.color.core_color_text_primary)
        val textWhite = FromResource(R.color.core_color_text_white)
        private val textWarning = FromResource(R.color.core_color_text_waring)
    }
}
