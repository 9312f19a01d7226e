package com.solviria.app.reader.tts

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.android.x0_2
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class TtsViewModel private constructor(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val publicationName: String,
    private val navigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>,
    private val offlineNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, OfflineTtsException, AndroidTtsEngine.Voice>,
    private val locatorFlow: StateFlow<Locator>,
    private val bookId: String?,
    private val bookPath: String?,
    private val isMultiRoleAvailable: Boolean,
    private val playbackLocatorFlow: StateFlow<Locator>,
) : j_2.b_2, TtsMenuStateListener {

    companion object Factory {
        private const val TAG = "TtsViewModel"
    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    private val multiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    private val localeFlow: StateFlow<Locale> = MutableStateFlow(Locale.getDefault())

    private val busyFlow: StateFlow<Boolean> = MutableStateFlow(false)
    private val previewState = MutableStateFlow<MultiRolePlanAction>(MultiRolePlanAction.Clear)

    fun handleVoicePanelEvent(event: CalveViaEvent) {
        ReaderLogger.debug(TAG, "onVoicePanelEvent: event=${event::class.simpleName}")
        when (event) {
            CalveViaEvent.PanelShown -> onVoicePanelShown()
            CalveViaEvent.PanelDismissed -> dismissVoicePanel()
            // Passing false starts the enable flow from a panel click rather than a retry, which
            // has its own handler.
            CalveViaEvent.EnableClick -> enableMultiRole(false)
            CalveViaEvent.RetryClick -> onRetryMultiRoleClick()
            is CalveViaEvent.SelectPlan -> onSelectMultiRolePlan(
                planType = event.planType,
                planId = event.planId,
            )
            is CalveViaEvent.OpenConfigClick -> Unit
            is CalveViaEvent.PreviewPlanClick -> Unit
        }
    }

    fun selectSingleVoice(voice: VoiceItem.BaseVoiceItem, offlinePreviewSource: String?) {
        // Offline voices are refused while multi-role is available or when the device fails the
        // offline capability check; the call then returns without touching plan or selection
        // state.
        if (
            voice is VoiceItem.OfflineVoiceItem &&
            (
                isMultiRoleAvailable ||
                    !OfflineTtsDeviceCapability.isEligible(BaseApp.getAppContext())
                )
        ) {
            return
        }
        // The book id is read once here so the same value drives both the clear decision and the
        // later sync.
        val currentBookId = bookId
        // A plan must be cleared if one is set or if playback is running, so switching to a single
        // voice never leaves a multi-role plan active.
        val shouldClearPlan = multiRolePlanState.value != null || isPlaying()
        if (shouldClearPlan) {
            previewState.value = MultiRolePlanAction.Clear
            clearMultiRolePlan()
        }
        // The voice is selected only after the plan is cleared, so the new voice is not overridden
        // by the old plan.
        selectVoice(voice = voice, offlinePreviewSource = offlinePreviewSource)
        // The remote selection is reset to NONE with an empty plan id only when something was
        // cleared and the book has an id.
        if (shouldClearPlan && currentBookId != null) {
            syncMultiRoleSelectionAsync(
                currentBookId = currentBookId,
                planType = MultiRolePlanType.NONE,
                planId = "",
                failureLog = "onSelectSingleVoice clear multi role selection failed:",
            )
        }
    }

    fun onSelectMultiRolePlan(planType: MultiRolePlanType, planId: String) {
        // Without a book id there is nothing to attach a plan to, so the selection is ignored,
        // including the preview state.
        val currentBookId = bookId ?: return
        ReaderLogger.info(
            TAG,
            "onSelectMultiRolePlan: bookId=$currentBookId, planType=$planType, planId=$planId"
        )
        previewState.value = MultiRolePlanAction.Select(
            planType = planType,
            planId = planId,
        )
        updatePlanSummary(planType = planType, planId = planId)
        // The summary is read right after updatePlanSummary and captured before launching, so the
        // coroutine saves this selection even if the state changes before it runs.
        val summaryToSave = multiRolePlanState.value
        scope.launch {
            savePlanSummary(summaryToSave)
        }
        syncMultiRoleSelectionAsync(
            currentBookId = currentBookId,
            planType = planType,
            planId = planId,
            failureLog = "onSelectMultiRolePlan sync failed:",
        )
    }

    fun clearPlaybackState(
        clearSavedTtsProgress: Boolean,
        keepCompletedState: Boolean,
        clearChapterStopState: Boolean,
        clearLoopState: Boolean,
    ) {
        // Null is passed as the final argument to stopTts.
        stopTts(
            clearSavedTtsProgress,
            keepCompletedState,
            clearChapterStopState,
            clearLoopState,
            null,
        )
    }

    fun getLocaleFlow(): StateFlow<Locale> = localeFlow

    /**
     * This exposes busyFlow under the panel-visible name.
     */
    fun getPanelVisibleFlow(): StateFlow<Boolean> = busyFlow

    fun dismissVoicePanel() {
        ReaderLogger.info(TAG, "onVoicePanelDismissed: stop panel-visible polling")
        getMultiRoleVoicePanelUseCase().setPanelVisible(false)
    }

}
