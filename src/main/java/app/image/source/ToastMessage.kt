package app.image.source

import android.widget.Toast
import androidx.annotation.StringRes

/**
 * 消息数据类
 * 支持显示字符串或 R 文件中的字符串
 */
sealed class ToastMessage {
    /**
     * 直接显示的字符串
     *
     * @property message 消息内容
     * @property duration Toast 时长，默认 Toast.LENGTH_SHORT
     */
    data class StringMessage(
        val message: String,
        val duration: Int = Toast.LENGTH_SHORT
    ) : ToastMessage()

    /**
     * R 文件中的字符串资源
     *
     * @property resId 字符串资源 ID
     * @property duration Toast 时长，默认 Toast.LENGTH_SHORT
     */
    data class ResourceMessage(
        @param:StringRes val resId: Int,
        val duration: Int = Toast.LENGTH_SHORT,
    ) : ToastMessage()
}
