package com.solviria.app.reader.preference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.preferences.Configurable

/**
 * 首选项编辑器。
 * 提供用于修改和管理用户首选项的功能。
 *
 * @param P 表示具体的首选项类型。
 * @param preferences 当前的首选项状态流。
 * @param coroutineScope 协程范围。
 * @param editPreferences 修改首选项的回调函数。
 */
class PreferencesEditor<P : Configurable.Preferences<P>>(
    val preferences: StateFlow<P>,
    private val coroutineScope: CoroutineScope,
    private val editPreferences: suspend (P) -> Unit,
) {

    /**
     * 编辑首选项的函数。
     *
     * @param preferences 新的首选项设置。
     */
    suspend fun edit(preferences: P) {
        // The change is handed to the callback unchanged; this class does not update the
        // preferences flow itself, so observers see the edit only once the callback's side writes
        // it back.
        editPreferences(preferences)
    }
}
