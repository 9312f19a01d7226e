/*
 * Handles the offline panel turning visible or hidden: it cancels the guide job and clears the red
 * dot, then either dismisses the guide dialog or starts red-dot observation and refreshes the
 * catalog, and always ends by refreshing the panel.
 */
package com.solviria.app.reader.widget.voice

import android.view.View
import app.log.ReaderLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OfflineCatalogLoader(
    private val window: VoiceSelectPopupWindow,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(visible: Boolean) {
        window.guideJob?.cancel()
        window.binding?.offlineTabRedDot?.visibility = View.GONE
        if (!visible) {
            window.guideDialog?.dismiss()
        } else {
            window.offlinePanelJob = scope.launch {
                OfflineTabRedDotObserver(window).run()
            }

            try {
                window.viewModel?.refreshOfflineCatalog()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ReaderLogger.warn("VoiceSelectPopupWindow", "Offline catalog display failed", e)
            }
        }

        window.refreshPanelAfterPrefetch()
    }
}
