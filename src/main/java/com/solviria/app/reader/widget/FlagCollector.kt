/*
 * Every value from the refresh flag flow, true or false alike, makes the dialog run
 * notifyCurrentLinkChangedProxy.
 */
package com.solviria.app.reader.widget

import kotlinx.coroutines.flow.FlowCollector

internal class FlagCollector(private val dialog: CatalogueDialog) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        onFlagChanged(value)
    }

    private fun onFlagChanged(flag: Boolean) {
        dialog.`notifyCurrentLinkChangedProxy`()
    }
}
