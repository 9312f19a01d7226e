package app.dimen

import android.content.Context
import android.util.TypedValue

/**
 * 尺寸工具类
 * 用于在代码中进行dp到px的转换
 */
object DimensionUtils {

    /**
     * 将dp值转换为px像素值
     * @param context 上下文
     * @param dp dp单位的数值
     * @return 对应的像素值
     */
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Float {
        // Throws NullPointerException when context is null despite the nullable type; at density
        // 2.0, 16 dp gives 32.0 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context!!.resources.displayMetrics
        )
    }
}
