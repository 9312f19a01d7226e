/*
 * Reminder dialog state with text resources and optional callbacks, where the confirm callback
 * receives the agreeSyncToCloud flag.
 */
package com.solviria.app.reader.page.uistate

data class RemindDialogUiState(
    /**
     * 弹窗的唯一标记，确定弹窗是同一个窗口
     */
    val tag: String,
    val titleRes: Int,
    val contentRes: Int,
    val sureTxtRes: Int,
    val onSureClick: ((agreeSyncToCloud: Boolean) -> Unit)? = null,
    val onCancelClick: (() -> Unit)? = null,
)
