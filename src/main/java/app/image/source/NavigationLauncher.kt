/*
 * Turns a NavigationUiState into an Intent and starts its Activity with the given animations,
 * after running any pre-navigation action.
 */
package app.image.source

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils

object NavigationLauncher {
fun startActivity(state: NavigationUiState, context: Context) = with(state) {
    // 执行跳转前动作
    beforeNavigateAction?.invoke(context)
    val intent = Intent(context, this.activityClass)
    bundle?.let {
        intent.putExtras(it)
    }
    // Clearing the task requires NEW_TASK alongside CLEAR_TASK.
    if (clearTask) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    ActivityUtils.startActivity(intent, enterAnim, exitAnim)
}
}
