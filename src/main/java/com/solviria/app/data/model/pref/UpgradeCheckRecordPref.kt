/*
 * Serializable record of the last app version checked for an upgrade and whether that version's
 * upgrade dialog was already shown.
 */
package com.solviria.app.data.model.pref

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class UpgradeCheckRecordPref(
    // 上次检查 App 更新的版本号
    val checkedInnerVersion: Int = 0,
    // 上面版本号对应的更新是否弹出过弹窗（避免对同一个版本进行多次更新弹窗弹出）
    val isUpgradeDialogShownCurrentVersion: Boolean = false
): Serializable {
    companion object {
        private const val serialVersionUID = -3043894838706852748L
    }
}
