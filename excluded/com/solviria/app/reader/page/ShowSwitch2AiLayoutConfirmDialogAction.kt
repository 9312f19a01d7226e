/*
 * Wraps a ReaderViewModel as a no-argument function that calls showSwitch2AiLayoutConfirmDialog.
 */
package com.solviria.app.reader.page

private class ShowSwitch2AiLayoutConfirmDialogAction(
    private val receiver: ReaderViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.showSwitch2AiLayoutConfirmDialog()
    }
}
