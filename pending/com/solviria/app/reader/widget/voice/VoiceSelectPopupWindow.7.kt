package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.event.ClickEvent
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.utils.NetworkChecker
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRunStatus
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.NightModeListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.reader.databinding.VoiceFilterBinding

/**
 * Popup for choosing a voice that also drives the offline TTS model panel: catalog following,
 * download or update actions, and a once-a-second state refresh.
 */
@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    private val readerViewModel: ReaderViewModel
) : BasePopupWindow(), NightModeListener {

    private lateinit var binding: VoiceFilterBinding

    private var downloadedPlaybackIds: Set<String> = setOf()
    private var offlineVoiceEntries: Map<String, VoiceAdapter.OfflineVoiceRowState> = emptyMap()

    private var filterJob: Job? = null
    private var offlineModelJob: Job? = null
    private var offlinePanelJob: Job? = null

    private fun onSettingsClick(view: View) {
        showVoiceFilterBottomSheet()
    }

    private fun onDismissClick(view: View) {
        hidePopup()
    }

    private fun onMultiRoleTabClick(view: View) {
        setContentTab(VoiceAdapter.ContentTab.MULTI_ROLE)
    }

    private fun onSingleRoleTabClick(view: View) {
        releaseTtsEngine()
    }

    private fun onLanguageSelectorClick(view: View) {
        Reader.logEvent(ClickEvent("Voice_Click_Language"))
        AnalyticsUtil.trackEvent("rdify_ainvest_voice_voiceSelect_languageSelector")
        showVoiceLanguageFilterBottomSheet()
    }

    /** Starts following the offline catalog once. **/
    private fun startOfflineCatalogUpdates() {
        // Once filterJob is set, later calls do nothing, even if that job returned early without a
        // view model.
        if (filterJob != null) return
        filterJob = lifecycleScope.launch {
            val vm = getTtsViewModel() ?: return@launch
            launch { catalogUpdates(
                offlineCatalog = vm,
                voiceSelect = this@VoiceSelectPopupWindow
            )}
        }
    }

    private fun startOfflineVoiceAction(voiceId: String) {
        // Nothing happens when there is no TTS view model or no catalog value yet.
        val catalogItem = getTtsViewModel()?.getOfflineCatalogFlow()?.value ?: return
        lifecycleScope.launch {
            runOfflineVoiceAction(voiceId, this@VoiceSelectPopupWindow, catalogItem)
        }
    }

    private fun startOfflineModelAction() {
        val vm = getTtsViewModel() ?: return
        val catalogItem = vm.getOfflineCatalogFlow()?.value ?: return
        // Without a network the action ends here with a toast, before any coroutine is launched.
        if (!NetworkChecker.isNetworkAvailable(getActivity())) {
            ReaderLogger.warn("VoiceSelectPopupWindow", "Offline model action blocked: network unavailable")
            showOfflineModelFailedToast()
            return
        }
        lifecycleScope.launch {
            try {
                val installedUpdate = getOfflineDownloadCoordinator().findInstalledModel()
                // Only a run for exactly this catalog model id and version that has not finished
                // counts as restored.
                val restoredRun = getOfflineDownloadRun()?.takeIf { run ->
                    run.catalog.modelId == catalogItem.modelId &&
                        run.catalog.version == catalogItem.version &&
                        run.status != OfflineTtsDownloadRunStatus.FINISHED
                }
                // An installed model of the same id but another version is updated; otherwise the pack is downloaded.
                if (installedUpdate != null && (restoredRun == null || installedUpdate.modelId != catalogItem.modelId || installedUpdate.version != catalogItem.version)) {
                    // A failed check throws IllegalStateException, which the generic catch below
                    // handles, so an incompatible installed model ends in
                    // onOfflineModelActionFailed rather than a crash.
                    check(installedUpdate.modelId == catalogItem.modelId && installedUpdate.version != catalogItem.version) {
                        "Offline model does not have a compatible update"
                    }
                    getTtsViewModel()?.stopSinglePreviewIfPlaying()
                    ReaderLogger.info(
                        "VoiceSelectPopupWindow",
                        "Offline model update clicked: from=${installedUpdate.version}, to=${catalogItem.version}"
                    )
                    val action = getOfflineDownloadCoordinator().startModelUpdate(catalogItem)
                    setModelUpdateAction(action)
                } else {
                    ReaderLogger.info("VoiceSelectPopupWindow", "Offline pack download clicked: version=${catalogItem.version}")
                    val run = getOfflineDownloadCoordinator().startPackDownload(catalogItem)
                    // Any run not already FINISHED is shown as RUNNING, so the panel reports
                    // progress at once whatever status the coordinator returned.
                    setDownloadRun(if (run.status == OfflineTtsDownloadRunStatus.FINISHED) run else run.copy(status = OfflineTtsDownloadRunStatus.RUNNING))
                }
                // Runs on both paths; on the download path installedUpdate may be null, which
                // passes null along.
                setUpdateRequest(installedUpdate)
                refreshPanelAfterPrefetch()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below never swallows coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                ReaderLogger.warn("VoiceSelectPopupWindow", "Offline model action failed: ${e::class.java.simpleName}", e)
                onOfflineModelActionFailed()
            }
        }
    }

    private fun startOfflinePanelUpdates() {
        startOfflineCatalogUpdates()
        // Only one refresh loop runs at a time; offlineModelJob is cancelled and cleared before
        // that loop starts.
        if (offlinePanelJob != null) return
        offlineModelJob?.cancel()
        offlineModelJob = null
        // Refreshes the offline model state every second while the popup is showing.
        offlinePanelJob = lifecycleScope.launch {
            // The loop ends on its own once the popup is no longer showing.
            while (isActive && isPopupShowing()) {
                try {
                    updateOfflineModelStates()
                    refreshPanelAfterPrefetch()
                } catch (e: CancellationException) {
                    // Rethrown so cancelling offlinePanelJob stops the loop instead of being
                    // logged as a display failure.
                    throw e
                } catch (e: Exception) {
                    ReaderLogger.warn("VoiceSelectPopupWindow", "Offline model state display failed: ${e::class.java.simpleName}", e)
                    // After a failure the voice details are cleared so rows do not keep showing
                    // old offline states.
                    setVoiceDetails(emptyMap())
                    refreshPanelAfterPrefetch()
                }

                // The delay also follows a failed pass, so a failing refresh is retried once per
                // second rather than in a tight loop.
                delay(1_000L)
            }
        }
    }

    fun interface VoiceItemListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    companion object {

    }


}
