/*
 * Reports My Voice page events through the inherited logging helpers: page shown, create-voice
 * click, delete confirmation and voice-limit display. Each method sends one fixed event name, and
 * only the delete confirmation adds a parameter, which is derived from the voice state.
 */
package app.myvoice.analytics

import com.solviria.feature.valnetro.api.model.VoiceState
import analyticsapi.EventApi
import analytics.BaseAnalyticsService

class MyVoiceAnalytics(eventApi: EventApi) : BaseAnalyticsService(eventApi) {

    override fun getPageName() = "MyVoice"

    fun onPageShown() {
        logEventName("$TAG_SHOW_PAGE")
    }

    fun onCreateVoiceClick() {
        logEventName("$TAG_CLICK_CREATE_VOICE")
    }

    /**
     * Only VoiceState.FAILED maps to "clone_failed"; any other state is reported as "normal".
     */
    fun onDeleteVoiceConfirm(state: VoiceState) {
        logEvent(
            "$TAG_CLICK_DELETE_VOICE_CONFIRM",
            mapOf(
                "status" to when (state) {
                    VoiceState.FAILED -> "clone_failed"
                    else -> "normal"
                },
            ),
        )
    }

    fun onVoiceLimitReached() {
        logEventName("$TAG_VOICE_LIMIT_REACHED")
    }

    private companion object {
        const val TAG_SHOW_PAGE = "MyVoice_Show_Page"
        const val TAG_CLICK_CREATE_VOICE = "MyVoice_Click_CreateVoice"
        const val TAG_CLICK_DELETE_VOICE_CONFIRM = "MyVoice_Click_DeleteVoiceConfirm"
        const val TAG_VOICE_LIMIT_REACHED = "MyVoice_Show_VoiceLimitReached"
    }
}
