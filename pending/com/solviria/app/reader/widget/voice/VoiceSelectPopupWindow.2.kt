package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import com.solviria.app.resource.R
import com.solviria.app.reader.data.model.OfflineVoiceId
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.tts.offline.OfflineLanguages
import com.solviria.app.reader.tts.offline.OfflineModelUpdateAction
import com.solviria.app.reader.tts.offline.OfflineModelUpdateStatus
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRun
import com.solviria.app.reader.tts.offline.OfflineVoiceAssetStore
import com.solviria.app.reader.tts.offline.OfflineVoiceDownloadActionStatus
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.GroupHeaderDecoration
import com.solviria.app.reader.widget.NightModeListener
import com.skydoves.balloon.Balloon
import app.reader.databinding.VoiceFilterBinding
import kotlinx.coroutines.Job
import offlinetts.ModelUpdateRequest

@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    private var activity: Activity,
    private val readerViewModel: ReaderViewModel,
    private val lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val intentLauncher: ActivityResultLauncher<Intent>,
    component: (() -> Unit)? = null
) : BasePopupWindow(), NightModeListener {
    companion object

    interface VoiceItemListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    private var multiRoleConfig: MultiRoleDialogueConfigActivity.Config? = null
    private var balloon: Balloon? = null
    private var filterPopup: VoiceFilterPopup? = null
    private var languagePopup: VoiceLanguagePopup? = null
    private var refreshJob: Job? = null
    private var downloadJob: Job? = null
    private var stateJob: Job? = null
    private var offlinePanelJob: Job? = null
    private var downloadRun: OfflineTtsDownloadRun? = null
    private var modelUpdateAction: OfflineModelUpdateAction? = null
    private var modelUpdateRequest: ModelUpdateRequest? = null
    private var isOfflinePanelVisible = false
    private var modelCheckJob: Job? = null
    private var previewJob: Job? = null
    private var activeDialog: Dialog? = null
    private var isDialogOpen = false
    private var cloneJob: Job? = null
    private lateinit var voiceAdapter: VoiceAdapter
    private var groupHeaderDecoration: GroupHeaderDecoration? = null

    private val coordinatorLazy: Lazy<OfflineTtsDownloadCoordinator>
    private val assetStoreLazy: Lazy<OfflineVoiceAssetStore>
    private val ttsViewModelLazy: Lazy<TtsViewModel?>

    private var offlineVoiceEntries: Map<String, VoiceAdapter.OfflineVoiceRowState> = emptyMap()
    private var contentTab = VoiceAdapter.ContentTab.VOICE_LIST
    private var downloadedPlaybackIds: Set<String> = emptySet()
    private var favoriteVoiceIds: Set<String> = emptySet()
    private val listener: VoiceItemListener
    private var binding: VoiceFilterBinding? = null

    private suspend fun refreshOfflineVoiceStates() {
        val viewModel = getTtsViewModel()
        if (viewModel == null) {
            offlineVoiceEntries = emptyMap()
            return
        }

        // With no offline model state, no row states are kept, so offline rows show no download or
        // playable status.
        val offlineState = viewModel.offlineModelDownload?.value
        if (offlineState == null) {
            offlineVoiceEntries = emptyMap()
            return
        }

        val language = getTtsViewModel()?.localeFlow?.value?.language
        // Voices count as playable only once a model update request exists and no update is
        // running; this keeps rows unplayable while the model is being replaced.
        val modelUpdateStable = modelUpdateRequest != null && modelUpdateAction?.status != OfflineModelUpdateStatus.RUNNING
        // Only supported languages are listed, and of those only the current locale's voices plus
        // any voice the user has favorited or already downloaded, matched by playback id.
        val entries = offlineState.voices.asSequence()
            .filter { dto ->
                OfflineLanguages.instance.supportedLanguages.contains(dto.lang) &&
                    (dto.lang == language ||
                        OfflineVoiceId.playbackId(dto.voiceId) in favoriteVoiceIds ||
                        OfflineVoiceId.playbackId(dto.voiceId) in downloadedPlaybackIds)
            }
            .associate { dto ->
                val active = getOfflineVoiceAssetStore().findActiveVoice(dto.voiceId)

                // A stored download action for an older version is ignored, so a stale run for a
                // previous version never shows as downloading.
                val action = getDownloadCoordinator().readVoiceDownloadAction(dto.voiceId)
                    ?.takeIf { it.version == dto.version }
                val running = action?.status == OfflineVoiceDownloadActionStatus.RUNNING

                dto.voiceId to VoiceAdapter.OfflineVoiceRowState(
                    isPlayable = modelUpdateStable && active != null,
                    demoPath = active?.demoFilePath,
                    status = when {
                        // Status order matters: a running download wins, then a missing voice asks
                        // for download, then a version mismatch asks for update; an up-to-date
                        // active voice shows no status.
                        running -> getActivity().getString(R.string.str_downloading)
                        active == null -> getActivity().getString(R.string.str_offline_tts_voice_download)
                        active.version != dto.version -> getActivity().getString(R.string.str_offline_tts_model_update)
                        else -> null
                    },
                    enabled = !running && modelUpdateAction?.status != OfflineModelUpdateStatus.RUNNING
                )
            }

        // Drop the result if the offline model changed while the states were loading.
        if (getTtsViewModel()?.offlineModelDownload?.value != offlineState) return

        // Assigned only after the staleness check above, so a slow refresh cannot overwrite states
        // for a newer model.
        offlineVoiceEntries = entries
    }

    private fun refreshContentViews() {
        val showLibraryTabs = contentTab == VoiceAdapter.ContentTab.VOICE_LIST
        val showVoices = getTtsViewModel()?.navigationState?.value?.isSelected == true
        val showTts = getTtsViewModel()?.ttsSettingsState?.value?.isSelected == true
        val showFilters = showLibraryTabs && (showVoices || showTts)
        voiceAdapter.setOfflineSectionSelected(showTts)
        // The offline panel refreshes in the voice list only while the popup is showing and the
        // offline section is selected; favorite and recent tabs refresh whenever the popup shows,
        // other tabs never.
        val panelRefreshState = when (contentTab) {
            VoiceAdapter.ContentTab.VOICE_LIST ->
                true.takeIf { isShowing() && showTts }

            VoiceAdapter.ContentTab.FAVORITE,
            VoiceAdapter.ContentTab.RECENT ->
                true.takeIf { isShowing() }

            else -> null
        }
        if (panelRefreshState == true) {
            startOfflinePanelUpdates()
        } else {
            // The job is cancelled and cleared so a later start does not see an old job.
            offlinePanelJob?.cancel()
            offlinePanelJob = null
        }
        updateVoiceList()
        // The voice panel, language button and more-filters row share the same rule: library tab
        // plus voice navigation selected.
        voiceAdapter.setPanelVisible(showLibraryTabs && showVoices)
        binding?.filterScrollView?.visibility = if (showFilters) View.VISIBLE else View.GONE
        binding?.btnLanguage?.visibility = if (showFilters) View.VISIBLE else View.GONE
        binding?.moreFilters?.visibility = if (showLibraryTabs && showVoices) View.VISIBLE else View.GONE
        updateEmptyMessage()
        styleFilterButton(binding?.btnPro, showLibraryTabs && showVoices)
        styleFilterButton(
            binding?.btnBasic,
            showLibraryTabs && getTtsViewModel()?.ttsSettingsState?.value?.isSelected == true
        )
        styleFilterButton(binding?.tabRecent, contentTab == VoiceAdapter.ContentTab.RECENT)
        styleFilterButton(binding?.tabFavorite, contentTab == VoiceAdapter.ContentTab.FAVORITE)
        styleFilterButton(binding?.tabClone, contentTab == VoiceAdapter.ContentTab.CLONE)
        styleFilterButton(binding?.tabMultiRole, contentTab == VoiceAdapter.ContentTab.MULTI_ROLE)
    }

    private fun updateEntryVisibility(entryVisible: Boolean) {
        // The multi-role entry is hidden while a book session is open, whatever the caller asks.
        val showEntry = entryVisible && !readerViewModel.hasOpenBookSession()
        binding?.tabMultiRole?.visibility = if (showEntry) View.VISIBLE else View.GONE
        // If the entry disappears while its tab is active, fall back to the voice list so the
        // popup never stays on a hidden tab.
        if (!showEntry && contentTab == VoiceAdapter.ContentTab.MULTI_ROLE) {
            setContentTab(VoiceAdapter.ContentTab.VOICE_LIST)
        }
    }

}
