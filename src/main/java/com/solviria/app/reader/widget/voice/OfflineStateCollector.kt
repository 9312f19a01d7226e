/*
 * Applies each offline filter state to the popup. The offline tab container is shown or hidden,
 * and the basic button gets a throttled click handler. That handler may clear the offline tab red
 * dot, logs analytics, switches to the voice list tab and runs the state's click action. The
 * filter tabs are refreshed afterwards.
 */
package com.solviria.app.reader.widget.voice

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.Reader
import app.event.ClickEvent
import app.tts.filter.FilterVoiceBtnUIState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class OfflineStateCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<FilterVoiceBtnUIState> {
    override suspend fun emit(offlineState: FilterVoiceBtnUIState) {
        val view = window.binding?.offlineTabContainer
        if (view != null) {
            view.visibility = if (offlineState.isVisible) View.VISIBLE else View.GONE
        }
        val appCompatTextView = window.binding?.btnBasic
        if (appCompatTextView != null) {
            appCompatTextView.throttleClick {
                // The red dot is cleared only when offline voices are usable. It runs in its own
                // coroutine, so the click handler never suspends.
                if (window.canUseOfflineVoices()) {
                    window.lifecycleScope.launch {
                        markOfflineTabClicked()
                    }
                }
                Reader.emitAnalytics(
                    ClickEvent(
                        "Voice_Click_Filter", mapOf(
                            "filter_type" to "basic"
                        )
                    )
                )
                AnalyticsUtil.trackPress("rdify_ainvest_voice_voiceSelect_offlineTypeTab")
                window.selectContentTab(VoiceAdapter.ContentTab.VOICE_LIST)
                offlineState.onClick.invoke()
            }
        }
        window.refreshFilterTabs()
    }
}
