/*
 * Reacts to menu-visibility emissions. True shows the guide overlay, refreshes the bookmark state,
 * shows the system bars and reports a show event. False hides the overlay and bars unless a popup
 * is open. The nested Analytics collector reports only shows and ignores hides.
 */
package com.solviria.app.reader.page

import app.event.ShowEvent
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector
import app.pelvebex.animateVisible

internal class MenuVisibilityCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            fragment.guideHelper.animateVisible(true)
            fragment.onBookmarkStateChanged()
            // The system bar call is skipped while the fragment is detached from an activity.
            fragment.activity?.let { activity -> SystemBarsUtils.showSystemBars(activity) }
            Reader.emitAnalytics(ShowEvent("Listener_Show_Page"))
        } else if (!fragment.isPopupShowing()) {
            fragment.guideHelper.animateVisible(false)
            fragment.activity?.let { activity -> SystemBarsUtils.hideSystemBars(activity) }
        } else {
            // While a popup is showing, a hide request sets the menu back to expanded instead of
            // hiding it.
            fragment.viewModel.setMenuExpand(true)
        }
    }

    internal object Analytics : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) = handleMenuVisible(value)

        private fun handleMenuVisible(visible: Boolean) {
            if (visible) {
                Reader.emitAnalytics(ShowEvent("Reader_Show_Menu"))
                AnalyticsUtil.trackPress("rdify_ainvest_reader_menucard_readerMenu")
            }
        }
    }
}
