package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.log.ReaderLogger
import app.reader.databinding.VoiceFilterBinding
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity.MultiRoleVoiceSelection
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.tts.offline.OfflineModelUpdateAction
import com.solviria.app.reader.tts.offline.OfflineModelUpdateStatus
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRun
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRunStatus
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.NightModeListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import offlinetts.models.InstalledModel
import java.util.concurrent.CancellationException

@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    private var activity: Activity,
    private val readerViewModel: ReaderViewModel,
    private val lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val listener: VoiceItemListener
) : BasePopupWindow(), NightModeListener {
    interface VoiceItemListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }
    private var dialogueConfigListener: MultiRoleVoiceSelection? = null
    private var downloadedPlaybackIds: Set<String> = emptySet()
    private var binding: VoiceFilterBinding? = null
    private var filterSheet: VoiceFilterBottomSheet? = null
    private var downloadScope: LanguageFilterBottomSheet? = null
    private var filterJob: Job? = null
    private var configJob: Job? = null
    private var downloadJob: Job? = null
    private var guideJob: Job? = null
    private var refreshJob: Job? = null
    private var offlinePanelJob: Job? = null
    private var offlineModelJob: Job? = null
    private var dialog: Dialog? = null
    private var favoriteVoiceIds: Set<String> = emptySet()
    private var downloadRun: OfflineTtsDownloadRun? = null
    private var modelUpdateAction: OfflineModelUpdateAction? = null
    private var modelUpdateRequest: InstalledModel? = null
    private var offlineMode: Boolean = false
    private val downloadCoordinator by lazy {
        OfflineTtsDownloadCoordinator(activity)
    }

    /**
     * Marks each filter view and the scroll container as needing layout, then requests a layout
     * pass from the root content view.
     */
    private fun forceLayoutViews() {
        binding?.apply {
            btnLanguage.forceLayout()
            tvGenderFilter.forceLayout()
            tvTextureFilter.forceLayout()
            tvSceneFilter.forceLayout()
            moreFilters.forceLayout()
            (moreFilters.parent as? View)?.forceLayout()
            filterScrollView.forceLayout()
        }
        contentView.requestLayout()
    }

    private fun openMultiRoleConfig(event: CalveViaEvent.OpenConfigClick) {
        val bookId = readerViewModel.getBookId()
        // A blank book id cannot open the config screen, so the click is dropped with a warning.
        if (bookId.isBlank()) {
            ReaderLogger.warn(LOG_TAG, "openMultiRoleConfig ignored: bookId is blank")
            return
        }
        lifecycleScope.launch {
            val enableContext = ttsViewModel?.getEnableContext()
            // Without an enable context there is no language or position to pass, so the user gets
            // a retry toast instead.
            if (enableContext == null) {
                ReaderLogger.warn(LOG_TAG, "openMultiRoleConfig ignored: enableContext is null")
                ToastUtils.x(com.solviria.app.resource.R.string.str_request_failed_please_try_again)
                return@launch
            }
            MultiRoleDialogueConfigActivity.createIntent(
                context = getActivity(),
                bookId = bookId,
                bookTitle = readerViewModel.getBookTitle(),
                language = enableContext.language,
                bookPosition = enableContext.position,
                planType = event.planType ?: if (event.mode == CalveViaEvent.ConfigMode.CREATE) {
                    MultiRolePlanType.ROLES
                } else {
                    null
                },
                planId = event.planId,
                planName = event.planName,
                mode = event.mode,
                isDarkMode = Reader.analytics.getBooleanFlow().value as Boolean
            ).let { intent ->
                intentLauncher.launch(intent)
            }
        }
    }

    private fun prefetchOfflinePanelState() {
        // A non-null job means a prefetch was already started; it is cleared only in onDismiss, so
        // the prefetch runs at most once per showing.
        if (offlineModelJob != null) {
            return
        }
        offlineModelJob = lifecycleScope.launch {
            try {
                refreshOfflinePanelState()
                updateVoiceList()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ReaderLogger.warn(
                    LOG_TAG,
                    "Offline state prefetch failed: ${e.javaClass.simpleName}",
                    e
                )
            }
        }
    }

    private suspend fun refreshOfflinePanelState() {
        val previousDownloadRun = downloadRun
        val currentDownloadRun = downloadCoordinator.readLatestDownloadRun()
        downloadRun = currentDownloadRun
        // Toast only when the same run, seen while showing, moves from a non-failed status to
        // FAILED; a run already failed at first read, or a new run id, stays silent.
        if (isShowing &&
            previousDownloadRun != null &&
            previousDownloadRun.runId == currentDownloadRun?.runId &&
            previousDownloadRun.status != OfflineTtsDownloadRunStatus.FAILED &&
            currentDownloadRun?.status == OfflineTtsDownloadRunStatus.FAILED
        ) {
            ReaderLogger.warn(
                LOG_TAG,
                "Offline pack download failed: id=${currentDownloadRun.runId}"
            )
            showOfflineModelFailedToast()
        }
        val previousModelAction = modelUpdateAction
        val currentModelAction = downloadCoordinator.readModelUpdateAction()
        modelUpdateAction = currentModelAction
        // The installed model is re-read only when neither a pack download nor a model update is
        // running, so the snapshot stays fixed while work is in progress.
        if (downloadRun?.status != OfflineTtsDownloadRunStatus.RUNNING &&
            currentModelAction?.status != OfflineModelUpdateStatus.RUNNING
        ) {
            modelUpdateRequest = downloadCoordinator.getInstalledModel()
        }
        // Success is announced only for the same action id moving from RUNNING to SUCCEEDED whose
        // model id and version match the snapshot taken above.
        if (
            isShowing &&
            previousModelAction?.actionId == currentModelAction?.actionId &&
            previousModelAction?.status == OfflineModelUpdateStatus.RUNNING &&
            currentModelAction?.status == OfflineModelUpdateStatus.SUCCEEDED &&
            modelUpdateRequest?.modelId == currentModelAction.modelId &&
            modelUpdateRequest?.version == currentModelAction.version
        ) {
            ToastUtils.x(com.solviria.app.resource.R.string.str_offline_tts_model_update_success)
        }
        refreshOfflineVoiceStates()
        // Set only after the coordinator reads and the voice-state refresh return without
        // throwing.
        offlineMode = true
    }

    override fun getLifecycle(): Lifecycle = lifecycle

    override fun getActivity(): Activity = activity

    override fun measureContentView(anchor: View) {
        val location = IntArray(2).apply {
            anchor.getLocationOnScreen(this)
        }
        // The anchor's screen Y minus a fixed 60dp offset sets the popup height; e.g. an anchor at
        // y=1800 with dp_60 = 180px gives an exact content height of 1620px.
        val topAnchor = location[1]
        val heightDiff = topAnchor - getActivity().resources.getDimensionPixelSize(R.dimen.dp_60)
        ReaderLogger.d(LOG_TAG, "measureContentView: parentView.measuredHeight=${parentView.measuredHeight}, anchor.height=${anchor.height}")
        contentView.measure(View.MeasureSpec.makeMeasureSpec(parentView.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightDiff, View.MeasureSpec.EXACTLY))
    }

    /**
     * The dialog and bottom sheets are closed and every job cancelled before super.onDismiss, so
     * no coroutine started by this panel outlives it.
     */
    override fun onDismiss() {
        dialog?.dismiss()
        dialog = null
        clearPanelState()
        filterSheet?.dismiss()
        filterSheet = null
        downloadScope?.dismiss()
        downloadScope = null
        configJob?.cancel()
        configJob = null
        filterJob?.cancel()
        filterJob = null
        offlineModelJob?.cancel()
        offlineModelJob = null
        offlinePanelJob?.cancel()
        offlinePanelJob = null
        downloadJob?.cancel()
        downloadJob = null
        guideJob?.cancel()
        guideJob = null
        refreshJob?.cancel()
        refreshJob = null
        super.onDismiss()
        ReaderLogger.i(LOG_TAG, "onDismiss: notify multirole panel dismissed")
        // The multi-role panel is told of the dismissal last, after local state has been cleared.
        ttsViewModel?.handleVoicePanelEvent(CalveViaEvent.PanelDismissed)
    }

    override fun onShow() {
        // Forcing layout is posted so it runs after the window is attached and its first layout
        // pass is queued.
        contentView.post {
            forceLayoutViews()
        }
        // Accessibility focus goes to the close button when the panel opens.
        binding?.closeButton?.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        showOfflineGuideIfNeeded()
    }

    fun onMultiRoleConfigResult(resultCode: Int, data: Intent?) {
        // Cancelled or unparseable results are ignored and leave the current selection unchanged.
        if (resultCode != Activity.RESULT_OK) return
        val selection = MultiRoleDialogueConfigActivity.parseResult(data) ?: return
        ReaderLogger.i(LOG_TAG, "onMultiRoleConfigResult: planType=${selection.planType}, planId=${selection.planId}")
        // The parsed selection is kept before the panel state is rebuilt from the current
        // multi-role progress.
        dialogueConfigListener = selection
        updatePanelState(ttsViewModel?.getMultiRoleProgress()?.value)
    }

    companion object {
        private const val LOG_TAG = "VoiceSelectPopupWindow"
    }
}
