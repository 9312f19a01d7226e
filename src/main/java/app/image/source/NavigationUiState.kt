package app.image.source

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.annotation.AnimRes
import com.solviria.app.core.R

/**
 * Activity 跳转参数对象
 * @property activityClass 目标 Activity 类
 * @property bundle 传递给目标 Activity 的参数包（可空）
 * @property enterAnim 目标页面进入动画资源 ID（默认：从右侧滑入）
 * @property exitAnim 当前页面退出动画资源 ID（默认：向左侧滑出）
 * @property clearTask 是否清空当前任务栈（默认：false）
 * @property beforeNavigateAction 跳转前执行的动作（默认：无）
 */
data class NavigationUiState(
    val activityClass: Class<out Activity>,
    val bundle: Bundle? = Bundle(),
    @AnimRes
    val enterAnim: Int = R.anim.core_slide_in_from_right,
    @AnimRes
    val exitAnim: Int = R.anim.core_slide_out_to_left,
    val clearTask: Boolean = false,
    /**
     * 跳转前的动作，例如：清除某些数据
     */
    val beforeNavigateAction: ((Context) -> Unit)? = null,
)
