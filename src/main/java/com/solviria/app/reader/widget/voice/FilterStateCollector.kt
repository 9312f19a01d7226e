/*
 * Applies each filter button state to the pro button. The button is shown or hidden, then given a
 * throttled click handler that logs analytics, switches to the voice list tab and finally runs the
 * state's own click action. The filter tabs are refreshed after every emission.
 */
package com.solviria.app.reader.widget.voice

import android.view.View
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.Reader
import app.event.ClickEvent
import app.tts.filter.FilterVoiceBtnUIState
import kotlinx.coroutines.flow.FlowCollector

class FilterStateCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<FilterVoiceBtnUIState> {

    override suspend fun emit(filterState: FilterVoiceBtnUIState) {
        val view = window.binding?.btnPro
        if (view != null) {
            // A null binding skips this update silently, and the click setup below skips the same
            // way.
            view.visibility = if (filterState.isVisible) View.VISIBLE else View.GONE
        }
        val view2 = window.binding?.btnPro
        if (view2 != null) {
            view2.throttleClick {
                Reader.emitAnalytics(
                    ClickEvent(
                        "Voice_Click_Filter", mapOf(
                            "filter_type" to "pro"
                        )
                    )
                )
                AnalyticsUtil.trackPress("rdify_ainvest_voice_voiceSelect_proTypeTab")
                window.selectContentTab(VoiceAdapter.ContentTab.VOICE_LIST)
                filterState.onClick.invoke()
            }
        }
        // This runs even when binding is null, so the window re-syncs its tabs on each state.
        window.refreshFilterTabs()
    }
}
