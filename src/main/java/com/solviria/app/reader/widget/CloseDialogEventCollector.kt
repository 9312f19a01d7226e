package com.solviria.app.reader.widget

import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger

/**
 * Used to close this modal dialog when a close-other-dialog event
 * with value true is emitted.
 *
 * Adheres to [FlowCollector]
 *
 */
internal class CloseDialogEventCollector(private val dialog: CatalogueDialog) :
    FlowCollector<Boolean?> {

    override suspend fun emit(value: Boolean?) {
        ReaderLogger.debug(dialog.logTag, "closeOtherDialog:event entry!event=${value}")
        // Both null and false are ignored; only an explicit true dismisses.
        if (value == true) {
            ReaderLogger.debug(dialog.logTag, "closeOtherDialog:event entry!")
            // Dismisses synchronously, so the dialog is gone before the next emission is handled.
            dialog.dismissNow()
        }
    }
}
