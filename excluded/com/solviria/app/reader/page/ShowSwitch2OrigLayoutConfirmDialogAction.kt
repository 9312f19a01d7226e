/*
 * Wraps a ReaderViewModel as a no-argument function that calls showSwitch2OrigLayoutConfirmDialog.
 */
package com.solviria.app.reader.page

private class ShowSwitch2OrigLayoutConfirmDialogAction(
    private val receiver: ReaderViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.showSwitch2OrigLayoutConfirmDialog()
    }
}
