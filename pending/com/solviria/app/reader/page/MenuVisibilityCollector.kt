package com.solviria.app.reader.page

import com.solviria.app.core.cbas.AnalyticsUtil
import app.event.ShowEvent
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records analytics only when the menu is shown; hide events are ignored.
 */
internal object MenuVisibilityCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = handleMenuVisible(value)

    private fun handleMenuVisible(visible: Boolean) {
        if (visible) {
            Reader.analytics.trackEvent(ShowEvent("Reader_Show_Menu"))
            AnalyticsUtil.instance.trackPress("rdify_ainvest_reader_menucard_readerMenu")
        }
    }
}
