/*
 * Sealed commands for the loading dialog: show with options, or dismiss.
 */
package com.solviria.app.core.uicommon.dialog.vipdialog

sealed class DialogAction {
    data class ShowLoadingAction(
        val cancelable: Boolean = true,
        val onDismiss: (() -> Unit)? = null,
    ) : DialogAction()

    object DismissAction : DialogAction()
}
