/*
 * Runs the reader's voice picker as a popup over the reader's bottom area. The init block inflates
 * the layout, wires a VoiceAdapter and its listeners in initView, and starts long-lived collectors
 * that push the TTS view model's flows into the adapter and the filter row. Each show() resets
 * per-showing state and starts jobs for offline availability, filter changes, the offline catalog
 * and the offline panel state; onDismiss cancels those jobs and clears their fields so the next
 * show can start them again. Offline state comes from the download coordinator (download run,
 * model update action, installed model) and is turned into per-voice row states and one model row.
 * Every offline download, update or offline voice selection first passes withOfflineTrialConsent.
 * The current tab (contentTab), offlineMode and the offline row map are shared by
 * refreshContentViews, updateVoiceList and updateEmptyMessage.
 */
package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.databinding.DataBindingUtil
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import androidx.recyclerview.widget.SimpleItemAnimator
import app.event.ClickEvent
import app.event.ShowEvent
import app.image.source.ButtonState
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.log.ReaderLogger
import app.image.source.DialogUiState
import app.reader.databinding.VoiceFilterBinding
import app.tts.filter.VoiceFilterSelection
import calvevia.MultiRoleSelection
import calvevia.PanelState
import app.playback.state.PlaybackState
import com.blankj.utilcode.util.ToastUtils
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.NetworkChecker
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.cbas.voice.VoiceType
import com.solviria.app.reader.data.model.OfflineVoiceId
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.language.LanguageSelectActivity
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity.MultiRoleVoiceSelection
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.tts.offline.OfflineLanguages
import com.solviria.app.reader.tts.offline.OfflineModelUpdateAction
import com.solviria.app.reader.tts.offline.OfflineModelUpdateStatus
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRun
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRunStatus
import com.solviria.app.reader.tts.offline.OfflineVoiceAssetStore
import com.solviria.app.reader.tts.offline.OfflineVoiceDownloadActionStatus
import com.solviria.app.reader.tts.offline.guideShownKey
import com.solviria.app.reader.tts.offline.offlineTtsPreference
import com.solviria.app.reader.tts.offline.trialAcknowledgedModelsKey
import com.solviria.app.reader.tts.uistates.VoiceGenderFilter
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.VoiceSheetView
import com.solviria.app.reader.widget.MultiRoleDialogueVoiceItem
import com.solviria.app.reader.widget.NightModeListener
import com.solviria.app.resource.R as ResourceR
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import log.Logger
import android.util.Log
import offlinetts.models.InstalledModel
import org.json.JSONArray
import org.readium.navigator.media.tts.android.AndroidTtsEngine

/**
 * Voice picker of the reader's listening mode: voice list with tabs (recent, favourite, clone,
 * multi-role plans), language and filter sheets, offline voices (download, update, preview) and the
 * multi-role dialogue configuration. Shown as a popup over the reader's bottom area.
 */
@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    activity: Activity,
    private val readerViewModel: ReaderViewModel,
    lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val intentLauncher: ActivityResultLauncher<Intent>,
    onDismissAction: (() -> Unit)? = null,
) : BasePopupWindow(activity, lifecycle, parentView, onDismissAction), NightModeListener {
    /**
     * Balloon of the plan "more" menu. showPlanMoreMenu replaces it on each open, and
     * dismissTipBalloon closes it after the edit or delete choice.
     */
    private var tipBalloon: Balloon? = null
    /**
     * Assigned once in initView, which the init block calls before any collector starts;
     * updateVoiceList and checkOfflineAvailability still test isInitialized before reading it.
     */
    internal lateinit var voiceAdapter: VoiceAdapter
    /**
     * Item decoration of recyclerVoices built from the adapter. The field keeps it so
     * onNightModeChanged can remove it before it adds a new one.
     */
    private var filterView: VoiceSheetView? = null
    private var isPreviewMode = false
    internal lateinit var binding: VoiceFilterBinding
    /**
     * Collects offlineTtsSupported for the current showing. show cancels and replaces it, and
     * onDismiss cancels it and sets it to null.
     */
    private var refreshJob: Job? = null
    /**
     * Despite its name, this job holds the combine of online filter, TTS settings and multi-role
     * progress that show starts to redraw the content views.
     */
    private var downloadJob: Job? = null
    /**
     * Cancelled at the start of each show and in onDismiss.
     */
    internal var guideJob: Job? = null
    /**
     * Read from readerViewModel on first use and then cached. A null value makes the features that
     * depend on it return early or do nothing.
     */
    internal val ttsViewModel: TtsViewModel? by lazy { readerViewModel.ttsViewModel }
    /**
     * Shared download coordinator for the activity. It supplies download runs, model update
     * actions, the installed model and voice download actions.
     */
    private val downloadCoordinator by lazy { OfflineTtsDownloadCoordinator.getOrCreate(activity) }
    /**
     * Source of the on-device voice assets. refreshOfflineVoiceStates uses it to tell which
     * offline voices are installed and at which version.
     */
    private val assetStore by lazy { OfflineVoiceAssetStore(activity) }

    /**
     * Tab shown in the list. It starts on VOICE_LIST and changes only through setContentTab.
     * refreshContentViews, updateVoiceList and updateEmptyMessage all branch on it.
     */
    private var contentTab = VoiceAdapter.ContentTab.VOICE_LIST
    private var downloadedVoiceIds: Set<String> = emptySet()
    private var downloadingVoiceIds: Set<String> = emptySet()

    /**
     * Popup listener handed to the adapter in initView. It handles a tap on a voice row.
     */
    private val listener = object : VoiceItemListener {
        override fun onVoiceSelected(voiceItem: VoiceItem) {
            // Only BaseVoiceItem rows are handled; the adapter's other item kinds fall through and
            // nothing happens.
            if (voiceItem is VoiceItem.BaseVoiceItem) {
                // Analytics label from the item's class. Any other subclass reports "unknown".
                val voiceType = when (voiceItem) {
                    is VoiceItem.LocalVoiceItem -> "builtin"
                    is VoiceItem.RemoteVoiceItem -> "ai_model"
                    is VoiceItem.CloneVoiceItem -> "private"
                    else -> "unknown"
                }
                Reader.emitAnalytics(
                    ClickEvent(
                        "Voice_Click_Voice", mapOf(
                            "voice_type" to voiceType,
                            "voice_name" to voiceItem.voiceName,
                            "language" to (voiceItem.locale.language ?: "unknown")
                        )
                    )
                )
                // The "type" value comes from whether the offline (TTS settings) section is
                // selected, not from the item's class.
                AnalyticsUtil.trackClick(
                    "rdify_ainvest_voice_voiceSelect_voiceCardList",
                    mutableMapOf(
                        "name" to voiceItem.voiceName,
                        "language" to (voiceItem.locale.language ?: "unknown"),
                        "type" to if (ttsViewModel?.getTtsSettingsState()?.value?.isSelected == true) VoiceType.OFFLINE.value
                        else VoiceType.PRO.value
                    )
                )
                val path = if (voiceItem is VoiceItem.OfflineVoiceItem)
                    voiceItem.offlineVoice?.voiceId?.let { offlineVoiceEntries[it] }?.previewPath
                        ?.let { Uri.fromFile(File(it)).toString() }
                else null

                // Offline selections go through runAction, so they wait for the availability,
                // multi-role and trial-consent checks. If one of those checks fails, the selection
                // never happens.
                if (voiceItem is VoiceItem.OfflineVoiceItem) {
                    runAction {
                        // The adapter marks the offline voice as selected only when a local
                        // preview path exists, which means the voice's asset is on the device.
                        if (path != null) {
                            voiceAdapter.selectOfflineVoice(voiceItem.voiceId)
                        }
                        // The view model is told about the voice even when path is null.
                        ttsViewModel?.selectSingleVoice(
                            voiceItem,
                            path
                        )
                    }
                } else {
                    // Online voices are selected at once, and the choice is also uploaded through
                    // the reader view model.
                    ttsViewModel?.selectSingleVoice(voiceItem, path)
                    readerViewModel.uploadSelectVoice(voiceItem)
                }
            }
        }
    }

    /**
     * Reapplies the day/night look. The drawables and colors are resolved again from the activity,
     * so they follow its current configuration.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        ReaderLogger.debug(
            tag, "onDayNightModeChange"
        )
        binding?.rootLayout?.background =
            ContextCompat.getDrawable(
                activity,
                R.drawable.bg_reader_dialog
            )
        binding?.gap?.setBackgroundColor(
            ContextCompat.getColor(
                activity,
                R.color.reader_color_dialog_divider
            )
        )

        binding?.btnLanguage?.background = ContextCompat.getDrawable(
            activity,
            R.drawable.bg_dialog_filter_btn
        )
        binding?.btnLanguage?.setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.reader_color_text_1
            )
        )

        // Pro and basic are reset to the unselected look here. The refreshContentViews call below
        // restores the selected look on whichever one is active.
        binding?.btnPro?.background = ContextCompat.getDrawable(
            activity,
            R.drawable.bg_dialog_filter_btn
        )
        binding?.btnPro?.setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.reader_color_text_1
            )
        )
        binding?.btnBasic?.background =
            ContextCompat.getDrawable(
                activity,
                R.drawable.bg_dialog_filter_btn
            )
        binding?.btnBasic?.setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.reader_color_text_1
            )
        )
        // Must run after the resets above: styleFilterButton gives the active filter button and
        // tab their selected background and text color again.
        refreshContentViews()
        // A full rebind so that every row draws with the new colors.
        voiceAdapter.notifyDataSetChanged()

        // The old decoration is removed first; otherwise the list would draw both the old and the
        // new one.
        filterView?.let {
            binding?.recyclerVoices?.removeItemDecoration(it)
        }
        // A new decoration is built so that it picks up the new resources.
        val filterView = VoiceSheetView(voiceAdapter)
        this.filterView = filterView
        binding?.recyclerVoices?.addItemDecoration(filterView)
    }

    override fun show(anchor: View) {
        // A second show while already showing does nothing, so jobs are never doubled by repeated
        // calls.
        if (isShowing) return
        isPreviewMode = false
        // Row states from an earlier showing are dropped. The offline rows stay empty until
        // refreshOfflineVoiceStates runs again.
        offlineVoiceEntries = emptyMap()
        // The panel takes the reader's day or night look (its background, divider and filter buttons) before it shows.
        onNightModeChanged(Reader.nightModeState.value)
        // super.show comes before the jobs and refreshContentViews, because refreshContentViews
        // starts offline polling only while isShowing is true.
        super.show(anchor)
        guideJob?.cancel()
        // The offline tab's red dot starts hidden on each show; a collector may show it again.
        binding?.offlineTabRedDot?.visibility = View.GONE
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            // collectLatest hands each emitted availability value to
            // updateOfflineEntryAvailability, which stores it and redraws the views.
            ttsViewModel?.offlineTtsSupported?.collectLatest { hasOfflineVoice ->
                updateOfflineEntryAvailability(hasOfflineVoice)
            }
        }
        downloadJob?.cancel()
        // Any change in the online or offline filter or the multi-role panel redraws the content views.
        // The combined Triple is not read; it only serves as the trigger.
        downloadJob =
            lifecycleScope.launch {
                // With no TTS view model the block is skipped and the job ends at once.
                ttsViewModel?.run {
                    combine(
                        onlineFilter,
                        getTtsSettingsState(),
                        multiRoleProgress
                    ) { message, isMultiRole, speed ->
                        Triple(message, isMultiRole, speed)
                    }.collect {
                        refreshContentViews()
                    }
                }
            }
        // Does nothing if the catalog follower is already running, so repeated shows do not stack
        // collectors.
        startOfflineCatalogUpdates()
        // Runs only when no prefetch job is pending. It loads the offline state once before any
        // polling starts.
        prefetchOfflinePanelState()
        // Draws the views once at once, without waiting for the first emission of any flow.
        refreshContentViews()
        // The reader's voice, previous, play/pause, next and speed controls behind the popup are
        // hidden from accessibility while it is open. Ids not present in parentView are skipped.
        if (binding != null) {
            val list: ArrayList<View> = arrayListOf<View>().apply {
                parentView.findViewById<View>(R.id.ll_voice)
                    ?.let { add(it) }
                parentView.findViewById<View>(R.id.iv_tts_previous)
                    ?.let { add(it) }
                parentView.findViewById<View>(R.id.iv_play_pause)
                    ?.let { add(it) }
                parentView.findViewById<View>(R.id.iv_tts_next)
                    ?.let { add(it) }
                parentView.findViewById<View>(R.id.ll_speed)
                    ?.let { add(it) }
            }
            // The anchor is passed along with the collected views.
            hideFromAccessibility(list, anchor)
        }
        ReaderLogger.info(
            tag,
            "show: notify multirole panel shown"
        )
        // The view model is told the panel is open; onDismiss sends the matching PanelDismissed
        // event.
        ttsViewModel?.handleVoicePanelEvent(CalveViaEvent.PanelShown)
        Reader.emitAnalytics(ShowEvent("Listener_Show_Timbre"))
        Reader.emitAnalytics(ShowEvent("Voice_Show_Voice"))
        AnalyticsUtil.trackShow("rdify_ainvest_voice")
        AnalyticsUtil.trackShow("rdify_ainvest_voice_voiceSelect_voiceCardList")
    }

    /**
     * Callback type for a voice row tap; the adapter receives the listener object above through
     * it.
     */
    fun interface VoiceItemListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    /**
     * A saved plan returned by the multi-role config screen. It stays pending until the panel
     * state contains that plan, and autoSelectSavedPlan then selects it and clears this field.
     */
    private var dialogueConfigListener: MultiRoleVoiceSelection? = null
    /**
     * Playback ids of the offline voices on the device, filled by collectOfflineVoices. Downloaded
     * offline voices stay listed in any language, and downloadSelectedVoices skips them.
     */
    private var downloadedPlaybackIds: Set<String> = emptySet()
    /**
     * The filter sheet now open. Its dismiss callback clears this field only if the sheet being
     * dismissed is still the one stored.
     */
    private var filterSheet: VoiceFilterBottomSheet? = null
    /**
     * The language sheet now open. It is cleared the same way as filterSheet.
     */
    internal var languageFilterSheet: LanguageFilterBottomSheet? = null
    /**
     * The catalog follower started by startOfflineCatalogUpdates. While it is non-null, that
     * method does nothing; onDismiss sets it back to null.
     */
    private var filterJob: Job? = null
    /**
     * Job that loads languages into the open language sheet. A new sheet, the sheet's dismissal or
     * the popup's dismissal cancels it.
     */
    private var configJob: Job? = null
    /**
     * The one-second offline polling loop. A non-null value means the loop is running, so
     * startOfflinePanelUpdates does not start a second one.
     */
    internal var offlinePanelJob: Job? = null
    /**
     * One-shot offline prefetch. The polling loop cancels it, because the loop repeats the same
     * work.
     */
    private var offlineModelJob: Job? = null
    /**
     * The offline guide dialog, kept here so that onDismiss closes it together with the popup.
     */
    private var dialog: Dialog? = null
    /**
     * Favorite voice ids. The favorites collector sets them, and updateVoiceFavorite changes them
     * ahead of the server reply.
     */
    private var favoriteVoiceIds: Set<String> = emptySet()
    /**
     * Latest pack download run read from the coordinator. It is compared with the previous run to
     * detect a new failure.
     */
    private var downloadRun: OfflineTtsDownloadRun? = null
    /**
     * Latest model update action read from the coordinator. It is compared with the previous
     * action to detect a finished update.
     */
    private var modelUpdateAction: OfflineModelUpdateAction? = null
    /**
     * Installed offline model. It is read again only while no download run and no update is
     * running.
     */
    private var modelUpdateRequest: InstalledModel? = null
    /**
     * Becomes true after the first offline state load of a showing and false on dismiss.
     * updateVoiceList shows no offline card while it is false, and recent voices trigger downloads
     * only while it is true.
     */
    private var offlineMode: Boolean = false
    /**
     * forceLayout only marks each view as needing layout. The requestLayout on contentView starts
     * the pass that measures them again.
     */
    private fun forceLayoutViews() {
        binding.apply {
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
        // A blank book id means there is no book to configure plans for, so nothing is launched.
        val bookId = readerViewModel.getBookId()
        if (bookId.isBlank()) {
            ReaderLogger.warn(LOG_TAG, "openMultiRoleConfig ignored: bookId is blank")
            return
        }
        // getEnableContext is a suspend call, so the intent is built in a coroutine.
        lifecycleScope.launch {
            val enableContext = ttsViewModel?.getEnableContext()
            if (enableContext == null) {
                ReaderLogger.warn(LOG_TAG, "openMultiRoleConfig ignored: enableContext is null")
                ToastUtils.showShort(ResourceR.string.str_request_failed_please_try_again)
                return@launch
            }
            MultiRoleDialogueConfigActivity.createIntent(
                context = activity,
                bookId = bookId,
                bookTitle = com.solviria.app.reader.page.ReaderRepository.getReadingBookInfoFlow()?.value?.title ?: "",
                language = enableContext.language,
                bookPosition = enableContext.position,
                planType = event.planType ?: if (event.mode == CalveViaEvent.ConfigMode.CREATE) {
                    // Plan type chosen here: the event's own plan type if it has one, otherwise
                    // ROLES for CREATE and null for any other mode. For example, a CREATE event
                    // with no plan type opens with ROLES, and an EDIT event with no plan type
                    // opens with null.
                    MultiRolePlanType.ROLES
                } else {
                    null
                },
                planId = event.planId,
                planName = event.planName,
                mode = event.mode,
                isDarkMode = Reader.nightModeState.value
            ).let { intent ->
                intentLauncher.launch(intent)
            }
        }
    }

    /**
     * Does nothing while offlineModelJob is set; onDismiss and startOfflinePanelUpdates both clear
     * it.
     */
    private fun prefetchOfflinePanelState() {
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

    /**
     * Reads the coordinator's current run, update action and installed model into the fields,
     * shows a toast once when a run fails or an update succeeds, then rebuilds the per-voice row
     * states.
     */
    private suspend fun refreshOfflinePanelState() {
        val previousDownloadRun = downloadRun
        val currentDownloadRun = downloadCoordinator.readLatestDownloadRun()
        downloadRun = currentDownloadRun
        // The failure toast fires only on a transition of the same run. For example, run 7 RUNNING
        // on the previous read and run 7 FAILED now gives one toast; on the next read the previous
        // status is already FAILED, so it does not repeat.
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
        // While a download or update is running, the installed model is not read again, so the
        // rows keep the state they had before the change.
        if (downloadRun?.status != OfflineTtsDownloadRunStatus.RUNNING &&
            currentModelAction?.status != OfflineModelUpdateStatus.RUNNING
        ) {
            modelUpdateRequest = downloadCoordinator.readInstalledModel()
        }
        // The success toast needs the same action to go from RUNNING to SUCCEEDED, with the
        // installed model read above matching its id and version. For example, action 3 for model
        // m1 version 2 going RUNNING to SUCCEEDED, with m1 version 2 now installed, shows it once.
        if (
            isShowing &&
            previousModelAction?.actionId == currentModelAction?.actionId &&
            previousModelAction?.status == OfflineModelUpdateStatus.RUNNING &&
            currentModelAction?.status == OfflineModelUpdateStatus.SUCCEEDED &&
            modelUpdateRequest?.modelId == currentModelAction.modelId &&
            modelUpdateRequest?.version == currentModelAction.version
        ) {
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_offline_tts_model_update_success)
        }
        // Runs after the fields above are updated, because it reads modelUpdateRequest and
        // modelUpdateAction.
        refreshOfflineVoiceStates()
        // Marks that offline state has been loaded for this showing. updateVoiceList shows the
        // offline card only after this.
        offlineMode = true
    }

    override fun measureContentView(anchor: View) {
        val location = IntArray(2).apply {
            anchor.getLocationOnScreen(this)
        }
        // The anchor's top edge on screen sets the popup height.
        val topAnchor = location[1]
        // Height is the anchor's top minus the dp_60 dimension. For example, an anchor top of 1800
        // px and a dimension of 180 px give 1620 px.
        val heightDiff = topAnchor - activity.resources.getDimensionPixelSize(R.dimen.dp_60)
        ReaderLogger.debug(LOG_TAG, "measureContentView: parentView.measuredHeight=${parentView.measuredHeight}, anchor.height=${anchor.height}")
        // Width matches the parent view, and both sizes are EXACTLY.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(parentView.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightDiff, View.MeasureSpec.EXACTLY))
    }

    override fun onDismiss() {
        // The guide dialog is closed first, so it does not outlive the popup.
        dialog?.dismiss()
        dialog = null
        // Resets offlineMode and the row states and stops a running voice preview, so the next
        // show starts with no offline state.
        clearPanelState()
        filterSheet?.dismiss()
        filterSheet = null
        languageFilterSheet?.dismiss()
        languageFilterSheet = null
        // Each job is cancelled and then set to null. startOfflineCatalogUpdates,
        // prefetchOfflinePanelState and startOfflinePanelUpdates skip their work while their field
        // is non-null, so without the null they would never start again.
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
        ReaderLogger.info(LOG_TAG, "onDismiss: notify multirole panel dismissed")
        // Pairs with the PanelShown event sent from show.
        ttsViewModel?.handleVoicePanelEvent(CalveViaEvent.PanelDismissed)
    }

    override fun onShow() {
        // Posted so the forced layout runs after the popup's first layout pass.
        contentView.post {
            forceLayoutViews()
        }
        // Screen-reader focus goes to the close button when the popup opens.
        binding?.ivClose?.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        // May open the one-time offline guide dialog.
        showOfflineGuideIfNeeded()
    }

    fun onMultiRoleConfigResult(resultCode: Int, data: Intent?) {
        // Only a RESULT_OK result with data that parses into a selection is used; anything else is
        // ignored.
        if (resultCode != Activity.RESULT_OK) return
        val selection = MultiRoleDialogueConfigActivity.parseResult(data) ?: return
        ReaderLogger.info(LOG_TAG, "onMultiRoleConfigResult: planType=${selection.planType}, planId=${selection.planId}")
        // Stored as pending. If the panel state does not yet contain the plan,
        // collectMultiRolePanelState tries again on each new state.
        dialogueConfigListener = selection
        // Tries at once with the current panel state; a null state makes updatePanelState return
        // without doing anything.
        updatePanelState(ttsViewModel?.multiRoleProgress?.value)
    }

    private var multiRoleConfig: MultiRoleDialogueConfigActivity.Config? = null
    private var balloon: Balloon? = null
    private var stateJob: Job? = null
    private var isOfflinePanelVisible = false
    private var modelCheckJob: Job? = null
    private var previewJob: Job? = null
    private var activeDialog: Dialog? = null
    private var isDialogOpen = false
    private var cloneJob: Job? = null
    private var groupHeaderDecoration: VoiceSheetView? = null


    /**
     * Row state per offline catalog voice id. The adapter reads it for the selectable flag,
     * preview path and action label.
     */
    private var offlineVoiceEntries: Map<String, VoiceAdapter.OfflineVoiceRowState> = emptyMap()
    /**
     * Rebuilds offlineVoiceEntries from the offline catalog, the asset store and the coordinator's
     * per-voice actions. It is left empty when there is no view model or no catalog.
     */
    private suspend fun refreshOfflineVoiceStates() {
        val viewModel = getTtsViewModel()
        if (viewModel == null) {
            offlineVoiceEntries = emptyMap()
            return
        }

        val offlineState = viewModel.offlineModelDownloadDTO.value
        if (offlineState == null) {
            offlineVoiceEntries = emptyMap()
            return
        }

        val language = getTtsViewModel()?.getLocaleFlow()?.value?.language
        // A row can be selected only when the installed model is known and no model update is
        // running.
        val modelUpdateStable = modelUpdateRequest != null && modelUpdateAction?.status != OfflineModelUpdateStatus.RUNNING
        // Keeps catalog voices in a supported language that match the current locale's language,
        // are favorites, or are already on the device. For example, with locale en a downloaded de
        // voice stays in the map and an undownloaded de voice is dropped.
        val entries = offlineState.voices.asSequence()
            .filter { dto ->
                OfflineLanguages.supportedLanguages.contains(dto.lang) &&
                    (dto.lang == language ||
                        OfflineVoiceId.playbackId(dto.voiceId) in favoriteVoiceIds ||
                        OfflineVoiceId.playbackId(dto.voiceId) in downloadedPlaybackIds)
            }
            .associate { dto ->
                val active = offlineVoiceAssetStore.activeVoice(dto.voiceId)

                // A stored voice action counts only if it was made for the catalog's current
                // version of that voice.
                val action = downloadCoordinator.readVoiceDownloadAction(dto.voiceId)
                    ?.takeIf { it.version == dto.version }
                val running = action?.status == OfflineVoiceDownloadActionStatus.RUNNING

                dto.voiceId to VoiceAdapter.OfflineVoiceRowState(
                    selectable = modelUpdateStable && active != null,
                    previewPath = active?.demoFilePath,
                    actionText = when {
                        running -> activity.getString(ResourceR.string.str_downloading)
                        active == null -> activity.getString(ResourceR.string.str_offline_tts_voice_download)
                        active.version != dto.version -> activity.getString(ResourceR.string.str_offline_tts_model_update)
                        else -> null
                    },
                    actionEnabled = !running && modelUpdateAction?.status != OfflineModelUpdateStatus.RUNNING
                )
            }

        // Drop the result if the offline model changed while the states were loading.
        if (getTtsViewModel()?.offlineModelDownloadDTO?.value != offlineState) return

        // Published only after the check above, so a result computed for an older catalog is never
        // used.
        offlineVoiceEntries = entries
    }

    /**
     * Derives the visible sections from contentTab and the online and offline filter states,
     * starts or stops offline polling, rebuilds the list, and styles the tabs and filter buttons.
     */
    private fun refreshContentViews() {
        val showLibraryTabs = contentTab == VoiceAdapter.ContentTab.VOICE_LIST
        val showVoices = getTtsViewModel()?.onlineFilter?.value?.isSelected == true
        val showTts = getTtsViewModel()?.getTtsSettingsState()?.value?.isSelected == true
        // The filter row shows only on the voice list tab, and only when the online or the offline
        // section is selected.
        val showFilters = showLibraryTabs && (showVoices || showTts)
        voiceAdapter.setOfflineSectionSelected(showTts)
        // Polling runs on the voice list only while it shows with the offline section selected,
        // and on the favorite and recent tabs whenever it shows. takeIf yields null otherwise, and
        // null stops polling, as do the clone and multi-role tabs.
        val panelRefreshState = when (contentTab) {
            VoiceAdapter.ContentTab.VOICE_LIST ->
                true.takeIf { isShowing && showTts }

            VoiceAdapter.ContentTab.FAVORITE,
            VoiceAdapter.ContentTab.RECENT ->
                true.takeIf { isShowing }

            else -> null
        }
        if (panelRefreshState == true) {
            startOfflinePanelUpdates()
        } else {
            offlinePanelJob?.cancel()
            offlinePanelJob = null
        }
        updateVoiceList()
        // The online panel and the more-filters button appear only for the voice list with the
        // online section selected.
        voiceAdapter.setPanelVisible(showLibraryTabs && showVoices)
        binding?.filterScrollView?.visibility = if (showFilters) View.VISIBLE else View.GONE
        binding?.btnLanguage?.visibility = if (showFilters) View.VISIBLE else View.GONE
        binding?.moreFilters?.visibility = if (showLibraryTabs && showVoices) View.VISIBLE else View.GONE
        updateEmptyMessage()
        styleFilterButton(binding?.btnPro, showLibraryTabs && showVoices)
        styleFilterButton(
            binding?.btnBasic,
            showLibraryTabs && getTtsViewModel()?.getTtsSettingsState()?.value?.isSelected == true
        )
        styleFilterButton(binding?.tabRecent, contentTab == VoiceAdapter.ContentTab.RECENT)
        styleFilterButton(binding?.tabFavorite, contentTab == VoiceAdapter.ContentTab.FAVORITE)
        styleFilterButton(binding?.tabClone, contentTab == VoiceAdapter.ContentTab.CLONE)
        styleFilterButton(binding?.tabMultiRole, contentTab == VoiceAdapter.ContentTab.MULTI_ROLE)
    }

    private fun updateEntryVisibility(entryVisible: Boolean) {
        // The multi-role tab is hidden when its entry is disabled or when readerViewModel reports
        // an open book session.
        val showEntry = entryVisible && !readerViewModel.hasOpenBookSession()
        binding?.tabMultiRole?.visibility = if (showEntry) View.VISIBLE else View.GONE
        // If the hidden tab was the one shown, the list falls back to the voice list so it does
        // not stay on a tab with no button.
        if (!showEntry && contentTab == VoiceAdapter.ContentTab.MULTI_ROLE) {
            setContentTab(VoiceAdapter.ContentTab.VOICE_LIST)
        }
    }

    fun interface OnVoiceSelectListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    // Guard against duplicate auto-show
    private var guideShown = false
    // Download coordination collaborators.
    private val coordinator: OfflineTtsDownloadCoordinator get() = downloadCoordinator
    /**
     * Centered toast, used for every offline download or update failure.
     */
    private fun showOfflineModelFailedToast() {
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(ResourceR.string.str_offline_tts_model_failed)
    }

    private fun showOfflineResourceUnavailableToast() {
        // Shown when the adapter reports a tap on a restricted offline voice.
        Log.i("VoiceSelectPopupWindow", "Offline TTS action blocked: PDF resource restriction")
        ToastUtils.showShort(ResourceR.string.str_offline_tts_resource_unavailable)
    }

    private fun dismissTipBalloon() {
        tipBalloon?.dismiss()
    }

    private fun showOfflineGuideIfNeeded() {
        // Skipped when offline voices are unavailable or the guide was already shown during this
        // popup's life.
        if (!checkOfflineAvailability() || guideShown) return
        lifecycleScope.launch {
            try {
                // The stored flag keeps the guide from showing again on later showings.
                val alreadyShown = getHostActivity()
                    .offlineTtsPreference()
                    .data
                    .first()[guideShownKey] == true
                // Checked again after the suspending read: the popup may have closed, or another
                // launch may have shown the guide, in the meantime.
                if (alreadyShown || !isShowing || guideShown) {
                    return@launch
                }

                val guideDialog = Dialog(getHostActivity())
                guideDialog.setContentView(R.layout.dialog_offline_tts_guide)
                guideDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                guideDialog.findViewById<View>(R.id.btn_offline_tts_guide_acknowledge).setOnClickListener {
                    guideDialog.dismiss()
                }
                // Stored in dialog so that onDismiss closes it along with the popup.
                dialog = guideDialog
                guideDialog.show()
                val metrics = getHostActivity().resources.displayMetrics
                // Width is 75% of the shorter screen side. For example, 1080 x 2400 px gives 810
                // px.
                val target = (min(metrics.widthPixels, metrics.heightPixels) * 0.75f).toInt()
                guideDialog.window?.setLayout(target, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The in-memory flag is set before the stored one is written, so a second launch
                // in this popup stops at the check above.
                guideShown = true
                getHostActivity().offlineTtsPreference().edit { it[guideShownKey] = true }
                Log.i("VoiceSelectPopupWindow", "Offline voice introduction shown")
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A failure only logs; the guide simply does not appear.
                Log.e("VoiceSelectPopupWindow", "Offline voice introduction failed: ${cause.javaClass.simpleName}", cause)
            }
        }
    }

    private fun initView() {
        // Returns early if there is no binding.
        val binding = this.binding ?: return
        binding.ivClose.throttleClick { onDismissClick(it) }
        registerCloseView(binding.ivClose)
        binding.btnLanguage.throttleClick { onLanguageSelectorClick(it) }
        binding.moreFilters.throttleClick { onSettingsClick(it) }
        // The host activity must be a LifecycleOwner; the plain cast throws a ClassCastException
        // otherwise.
        val adapter = VoiceAdapter(ttsViewModel, getHostActivity() as LifecycleOwner, readerViewModel)
        // In native mode the adapter treats offline voices as restricted, and
        // checkOfflineAvailability then reports them unusable.
        adapter.setOfflineRestricted(ttsViewModel?.isNativeMode() == true)
        adapter.setOfflineModeListener(::onRestrictedVoiceClick)
        adapter.setPopupListener(listener)
        // The offline model card's button and the offline voice rows both route through
        // withOfflineTrialConsent.
        adapter.setOfflineActionListener(::requestOfflineModelAction)
        adapter.setOfflineVoiceClickListener(::requestOfflineVoiceAction)
        adapter.setPreviewListener(::playOfflinePreview)
        // Tapping a row's favorite control either favorites the voice or asks before removing it.
        adapter.setClickListener { item -> toggleFavoriteVoice(item) }
        adapter.setPanelListener(object : VoiceAdapter.MultiRoleListener {
            override fun onPlanMore(item: MultiRoleDialogueVoiceItem, anchor: View) {
                showPlanMoreMenu(anchor, item)
            }

            // Every panel event goes to the view model; OpenConfigClick also launches the config
            // screen.
            override fun onEvent(event: CalveViaEvent) {
                Log.i("VoiceSelectPopupWindow", "onEvent: ${event::class.simpleName}")
                ttsViewModel?.handleVoicePanelEvent(event)
                if (event is CalveViaEvent.OpenConfigClick) {
                    openMultiRoleConfig(event)
                }
            }
        })
        voiceAdapter = adapter
        binding.recyclerVoices.layoutManager = LinearLayoutManager(getHostActivity())
        binding.recyclerVoices.adapter = voiceAdapter
        binding.tabRecent.throttleClick { setContentTab(VoiceAdapter.ContentTab.RECENT) }
        binding.tabFavorite.throttleClick { setContentTab(VoiceAdapter.ContentTab.FAVORITE) }
        binding.tabClone.throttleClick { setContentTab(VoiceAdapter.ContentTab.CLONE) }
        binding.tabMultiRole.throttleClick { onMultiRoleTabClick(it) }
        // These buttons get a delegate that removes the accessibility-focus action from their node
        // info.
        listOf(
            binding.btnPro,
            binding.tabRecent,
            binding.tabFavorite,
            binding.tabClone,
            binding.tabMultiRole,
            binding.btnBasic,
            binding.btnLanguage,
            binding.moreFilters
        ).forEach { installAccessibilityDelegate(it) }

        // Filters button
        binding.moreFilters.contentDescription = getHostActivity().getString(R.string.str_a11y_more_voice_filters)
        // Lets screen readers report the list's row count.
        ViewCompat.setAccessibilityDelegate(binding.recyclerVoices, VoiceListAccessibilityDelegate(binding.recyclerVoices))

        // The multi-role tab's first visibility comes from the current progress;
        // collectMultiRolePanelState updates it later.
        val hasSceneTags = ttsViewModel?.multiRoleProgress?.value?.isEnabled == true
        updateEntryVisibility(hasSceneTags)
        (binding.recyclerVoices.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        // The first decoration. onNightModeChanged swaps it for a new one.
        filterView = VoiceSheetView(voiceAdapter)
        binding.recyclerVoices.addItemDecoration(filterView!!)
        // The install button calls releaseTtsEngine, which asks AndroidTtsEngine to install a
        // voice.
        binding.btnInstallVoice.throttleClick { onSingleRoleTabClick(it) }
    }

    private fun showVoiceFilterBottomSheet() {
        // Without a TTS view model no sheet opens.
        val ttsViewModel = this.ttsViewModel ?: return
        // Only one filter sheet is open at a time.
        filterSheet?.dismiss()
        val tags = ttsViewModel.getRemoteVoiceTags()
        // Captured so the dismiss callback can tell whether this sheet is still the one stored in
        // filterSheet.
        var newFilterSheet: VoiceFilterBottomSheet? = null
        // Each change copies the current selection and replaces only the texture ids or only the
        // scene ids, so the other filter fields stay as they were.
        val sheet = VoiceFilterBottomSheet(
            activity = getHostActivity(),
            selection = ttsViewModel.getCurrentSelection().value,
            voiceTags = tags.textureTags,
            sceneTags = tags.sceneTags,
            onTextureTagIdChanged = { ttsViewModel.updateSelection(ttsViewModel.getCurrentSelection().value.copy(textureTagIds = it)) },
            onSceneTagsChanged = { ttsViewModel.updateSelection(ttsViewModel.getCurrentSelection().value.copy(sceneTagIds = it)) },
            onDismissListener = {
                if (filterSheet === newFilterSheet) {
                    filterSheet = null
                }
            }
        )
        newFilterSheet = sheet
        filterSheet = sheet
        sheet.show()
    }

    /**
     * Opens the language sheet and keeps its language list loading for as long as this sheet is
     * the stored one.
     */
    private fun showVoiceLanguageFilterBottomSheet() {
        val ttsViewModel = this.ttsViewModel ?: return
        languageFilterSheet?.dismiss()
        configJob?.cancel()
        var languageSheet: LanguageFilterBottomSheet? = null
        val sheet = LanguageFilterBottomSheet(
            activity = getHostActivity(),
            languages = emptyList(),
            currentLanguage = ttsViewModel.getLocaleFlow().value,
            onLanguageSelected = { locale ->
                val previous = ttsViewModel.getLocaleFlow().value
                val languageChanged = previous?.language.equals(locale.language, ignoreCase = true).not()
                ttsViewModel.setSelectedLocale(locale)
                if (languageChanged) {
                    ttsViewModel.updateSelection(VoiceFilterSelection())
                }
            },
            onDismissListener = {
                if (languageFilterSheet === languageSheet) {
                    languageFilterSheet = null
                    configJob?.cancel()
                    configJob = null
                }
            }
        )
        languageSheet = sheet
        languageFilterSheet = sheet
        sheet.show()
        // The sheet's languages follow the voice list for as long as this sheet is the one shown.
        configJob = lifecycleScope.launch {
            // The sheet is passed inside a Ref.ObjectRef holder.
            LanguageSheetLoader(
                ttsViewModel,
                this@VoiceSelectPopupWindow,
                Ref.ObjectRef<LanguageFilterBottomSheet>().apply { element = sheet },
            ).run()
        }
    }

    /**
     * A voice already in favoriteVoiceIds needs confirmation before it is removed; adding a
     * favorite happens at once.
     */
    private fun toggleFavoriteVoice(voiceItem: VoiceItem.BaseVoiceItem) {
        val voiceId = voiceItem.voiceId
        if (favoriteVoiceIds.contains(voiceId)) {
            showUnfavoriteConfirmDialog(voiceItem)
        } else {
            updateVoiceFavorite(voiceItem, true)
        }
    }
    private val offlineVoiceAssetStore: OfflineVoiceAssetStore get() = assetStore
    /**
     * Selects the pending saved plan once the panel state contains it. SMART matches the smart
     * plan by id, CUSTOM searches the custom plans, and NONE or ROLES never match, so their
     * pending selection stays set.
     */
    private fun autoSelectSavedPlan(uiState: PanelState?) {
        val configListener = dialogueConfigListener ?: return
        if (uiState == null) return

        val plan = when (configListener.planType) {
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.SMART -> uiState.smartPlan?.takeIf { plan -> plan.planId == configListener.planId }
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.CUSTOM -> uiState.customPlans.firstOrNull { plan -> plan.planId == configListener.planId }
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.NONE,
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.ROLES -> null
        }
        if (plan == null) {
            ReaderLogger.debug("VoiceSelectPopupWindow", "pending saved plan not ready in panel uiState yet: planType=${configListener.planType}, planId=${configListener.planId}")
            return
        }

        // Cleared before the event is sent, so a later panel state does not select the plan again.
        dialogueConfigListener = null
        ReaderLogger.info("VoiceSelectPopupWindow", "auto select saved multirole plan: planType=${configListener.planType}, planId=${configListener.planId}")
        ttsViewModel?.handleVoicePanelEvent(CalveViaEvent.SelectPlan(configListener.planType, configListener.planId))
    }

    private fun applyLanguageFilter(locale: Locale?) {
        // Recommended voices appear only when no language filter is set.
        voiceAdapter.setRecommendVisible(locale == null)
        // The button shows the locale's name in its own language. For example, Locale.GERMAN shows
        // Deutsch; a null locale shows the generic language label.
        val language = locale?.getDisplayName(locale)
        binding?.btnLanguage?.apply {
            text = language ?: context.getString(ResourceR.string.str_reader_language)
            contentDescription = language?.let { context.getString(com.solviria.app.reader.R.string.str_a11y_voice_language_filter, it) }
                ?: context.getString(ResourceR.string.str_reader_language)
        }
        // Filter labels are rebuilt, because their summary reads tags that can depend on the
        // language.
        ttsViewModel?.getCurrentSelection()?.value?.let(::updateFilterLabels)
        updateVoiceList()
    }

    /**
     * Changes favoriteVoiceIds and the adapter before the server call so the row updates at once,
     * then saves through readerViewModel.
     */
    private fun updateVoiceFavorite(
        voiceItem: VoiceItem.BaseVoiceItem,
        isFavorite: Boolean
    ) {
        val voiceId = voiceItem.voiceId
        favoriteVoiceIds =
            if (isFavorite) favoriteVoiceIds + voiceId else favoriteVoiceIds - voiceId
        voiceAdapter.updateFavorite(voiceItem, isFavorite)
        updateEmptyMessage()

        lifecycleScope.launch {
            when (val result = readerViewModel.setVoiceItemFavorite(voiceItem, isFavorite)) {
                is Result.Success -> if (isFavorite) {
                    ToastUtils.showShort(ResourceR.string.str_voice_favorite_success)
                }

                else -> {
                    // Rolls back only offline items, and only if the set still holds what this
                    // call applied, that is, a collector has not replaced it since. For example, a
                    // failed favorite of an offline voice whose id is still in the set removes the
                    // id and unmarks the row.
                    if (voiceItem is VoiceItem.OfflineVoiceItem &&
                        voiceId in favoriteVoiceIds == isFavorite
                    ) {
                        favoriteVoiceIds =
                            if (isFavorite) favoriteVoiceIds - voiceId
                            else favoriteVoiceIds + voiceId
                        voiceAdapter.updateFavorite(voiceItem, !isFavorite)
                        refreshLayout()
                    }
                    ReaderLogger.error(
                        "VoiceSelectPopupWindow",
                        "updateVoiceFavorite failed: voiceId=$voiceId, isFavorite=$isFavorite, result=$result"
                    )
                    // Any failure, rolled back or not, shows the retry toast.
                    ToastUtils.showShort(ResourceR.string.str_request_failed_please_try_again)
                }
            }
        }
    }

    /**
     * Runs action only when offline voices are usable, multi-role is not available, a catalog
     * exists and, on TRIAL-tier devices, the user has accepted the trial warning for this exact
     * model.
     */
    private fun withOfflineTrialConsent(action: () -> Unit) {
        if (!checkOfflineAvailability()) return
        if (ttsViewModel?.isMultiRoleAvailable() == true) {
            showOfflineTtsBlockedToast()
            return
        }
        val catalog = ttsViewModel?.offlineModelDownloadDTO?.value ?: return
        // Model id and version as a JSON array string. For example, model m1 with numeric version
        // 3 gives ["m1",3], so a new version asks for consent again.
        val identity = JSONArray(listOf(catalog.modelId, catalog.version)).toString()
        lifecycleScope.launch {
            try {
                val prefs = getHostActivity().offlineTtsPreference().data.first()
                val acknowledged = prefs[trialAcknowledgedModelsKey].orEmpty()
                // After the suspending read, the catalog must still be the one captured above.
                if (!isOfflineModelDownloadReady(catalog)) return@launch
                // Only TRIAL-tier devices that have not yet accepted this model identity see the
                // warning; every other case runs the action at once.
                if (OfflineTtsDeviceCapability.resolveTier(getHostActivity()) ==
                    OfflineTtsDeviceCapability.Tier.TRIAL &&
                    identity !in acknowledged
                ) {
                    val warning = TextStyle.secondaryStyle.copy(
                        text = TextSpec.FromResource(ResourceR.string.str_offline_tts_trial_warning),
                    )
                    // The dialog is posted through readerViewModel, not shown by this popup.
                    readerViewModel.postDialogSpec(
                        DialogUiState.ShowDialogUiState(
                            dialogId = "offline_tts_trial_confirmation",
                            description = warning,
                            positiveBtnUiState = ButtonState.primary.copy(
                                text = TextSpec.FromResource(ResourceR.string.str_confirm),
                            ) {
                                lifecycleScope.launch {
                                    try {
                                        // The acceptance is saved before the action, so a later
                                        // request for the same model skips the dialog.
                                        getHostActivity().offlineTtsPreference().edit { prefs ->
                                            prefs[trialAcknowledgedModelsKey] =
                                                prefs[trialAcknowledgedModelsKey].orEmpty() + identity
                                        }
                                        // Checked again on confirm, because the popup may have
                                        // closed or the catalog changed while the dialog was open.
                                        if (matchesCurrentOfflineModel(this@VoiceSelectPopupWindow, catalog)) {
                                            action()
                                        }
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        ReaderLogger.warn("VoiceSelectPopupWindow", "Offline trial consent save failed", error)
                                        ToastUtils.showShort(ResourceR.string.str_request_failed_please_try_again)
                                    }
                                }
                            },
                            negativeBtnUiState = ButtonState.negative.copy(
                                text = TextSpec.FromResource(ResourceR.string.str_cancel),
                            ) {},
                        )
                    )
                } else {
                    // Runs directly when no trial warning is needed.
                    action()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ReaderLogger.warn("VoiceSelectPopupWindow", "Offline trial consent unavailable", error)
                // A failed preference read or dialog post shows the retry toast and does not run
                // the action.
                ToastUtils.showShort(ResourceR.string.str_request_failed_please_try_again)
            }
        }
    }

    private fun requestOfflineModelAction() {
        withOfflineTrialConsent(::startOfflineModelAction)
    }

    private fun requestOfflineVoiceAction(voiceId: String) {
        withOfflineTrialConsent { startOfflineVoiceAction(voiceId) }
    }

    private fun playOfflinePreview(voiceId: String, source: String) {
        // Offline previews are blocked while multi-role is available.
        if (ttsViewModel?.isMultiRoleAvailable() == true) {
            showOfflineTtsBlockedToast()
            return
        }
        val uriString = if (source.startsWith("https://")) source else Uri.fromFile(File(source)).toString()
        ReaderLogger.info(
            "VoiceSelectPopupWindow",
            "Offline voice preview clicked: id=$voiceId, source=${if (source.startsWith("https://")) "remote" else "local"}"
        )
        ttsViewModel?.previewOfflineVoice(voiceId, uriString)
    }

    /**
     * Sets the adapter's offline model row and offline voices for the current tab, then updates
     * the empty message.
     */
    private fun updateVoiceList() {
        if (!::voiceAdapter.isInitialized) return
        // With offline voices unavailable, both the offline row and the offline voices are cleared
        // on every tab.
        if (!checkOfflineAvailability()) {
            voiceAdapter.offlineModelRow = null
            voiceAdapter.setOfflineVoices(emptyList(), emptyMap())
            updateEmptyMessage()
            return
        }

        val viewModel = getTtsViewModel()
        val model = viewModel?.offlineModelDownloadDTO?.value
        val languageCode = viewModel?.getLocaleFlow()?.value?.language

        // Card layout: voice previews, a size label, an optional action label, an optional
        // progress value and an enabled flag.
        fun buildCardItem(
            voices: List<VoiceAdapter.OfflinePreviewVoice>,
            sizeLabel: String,
            actionLabel: String?,
            progress: Int? = null,
            enabled: Boolean = true
        ): VoiceAdapter.OfflineModelRow = VoiceAdapter.OfflineModelRow(
            VoiceAdapter.OfflineModelLayout.CARD,
            actionLabel,
            enabled,
            progress,
            voices,
            sizeLabel
        )

        // Installed-header layout: a single optional title and an enabled flag.
        fun buildHeaderItem(title: String? = null, enabled: Boolean = true): VoiceAdapter.OfflineModelRow =
            VoiceAdapter.OfflineModelRow(VoiceAdapter.OfflineModelLayout.INSTALLED_HEADER, title, enabled)

        when (contentTab) {
            VoiceAdapter.ContentTab.VOICE_LIST -> {
                // The offline card shows only with the offline section selected, a supported
                // locale language and a catalog present; otherwise the code falls through to the
                // clearing at the end.
                if (viewModel?.getTtsSettingsState()?.value?.isSelected == true
                    && languageCode in OfflineLanguages.supportedLanguages
                    && model != null
                ) {
                    // Before the first state load of this showing nothing is shown, instead of a
                    // card drawn from stale fields.
                    if (!offlineMode) {
                        voiceAdapter.offlineModelRow = null
                        voiceAdapter.setOfflineVoices(emptyList(), emptyMap())
                        updateEmptyMessage()
                        return
                    }

                    val pendingUpdate = modelUpdateRequest
                    // A run or update counts only when it targets this catalog's model id and
                    // version.
                    val activeRun = downloadRun?.takeIf {
                        it.catalog.modelId == model.modelId && it.catalog.version == model.version
                    }
                    val activeUpdate = modelUpdateAction?.takeIf {
                        it.modelId == model.modelId && it.version == model.version
                    }

                    val languageVoices = model.voices.asSequence()
                        .filter { it.lang == languageCode }
                        .map {
                            // A local demo from the row state wins over the catalog's remote demo file
                            VoiceAdapter.OfflinePreviewVoice(
                                it.voiceId,
                                it.name,
                                it.avatar,
                                offlineVoiceEntries[it.voiceId]?.previewPath
                                    ?: it.demoFile.takeIf { file -> file.startsWith("https://") }
                            )
                        }
                        .toList()
                    // A catalog with no voice in the current language shows no card.
                    if (languageVoices.isEmpty()) {
                        voiceAdapter.offlineModelRow = null
                        voiceAdapter.setOfflineVoices(emptyList(), emptyMap())
                        updateEmptyMessage()
                        return
                    }

                    // The size label uses the bytes left in the active run, or the whole package.
                    // For example, 157,286,400 bytes is exactly 150 MiB and shows 150, while one
                    // more byte rounds up to 151.
                    val remainingSize = activeRun?.remainingModelDownloadBytes() ?: model.packageSizeBytes
                    val sizeLabel = activity.getString(
                        ResourceR.string.str_offline_tts_model_size_approx,
                        ceil(remainingSize.toDouble() / (1024 * 1024)).toLong()
                    )
                    // Checked in order: a running update, an installed older version, a running or
                    // pending download, a failed or interrupted download, the installed current
                    // version, another installed model, and otherwise a fresh download card.
                    val modelRow = when {
                        activeUpdate?.status == OfflineModelUpdateStatus.RUNNING -> {
                            val progress = activeUpdate.progressPercent
                            // toInt drops any fraction, so a progress of 42.7 reads " 42%"; a null
                            // progress adds no text.
                            val progressText = progress?.let { " ${it.toInt()}%" }.orEmpty()
                            buildHeaderItem(
                                "${activity.getString(ResourceR.string.str_offline_tts_model_updating)}$progressText",
                                false
                            )
                        }

                        // Same model id installed with another version: an update header, labelled
                        // as failed when the last update failed or was interrupted.
                        pendingUpdate?.let { it.modelId == model.modelId && it.version != model.version } == true -> {
                            buildHeaderItem(
                                activity.getString(
                                    if (activeUpdate?.status == OfflineModelUpdateStatus.FAILED ||
                                        activeUpdate?.status == OfflineModelUpdateStatus.INTERRUPTED
                                    ) {
                                        ResourceR.string.str_offline_tts_model_update_failed
                                    } else {
                                        ResourceR.string.str_offline_tts_model_update
                                    }
                                ),
                                true
                            )
                        }

                        activeRun?.status == OfflineTtsDownloadRunStatus.RUNNING ||
                            activeRun?.status == OfflineTtsDownloadRunStatus.PENDING -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = null,
                            progress = activeRun?.overallProgressPercent(),
                            enabled = true
                        )

                        // A failed or interrupted download keeps the card and offers to continue.
                        activeRun?.status == OfflineTtsDownloadRunStatus.FAILED ||
                            activeRun?.status == OfflineTtsDownloadRunStatus.INTERRUPTED -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = activity.getString(ResourceR.string.str_offline_tts_model_continue),
                            enabled = true
                        )

                        // The catalog's model and version are installed: a header with no title,
                        // under which the installed voices are listed.
                        pendingUpdate?.let { it.modelId == model.modelId && it.version == model.version } == true -> buildHeaderItem(
                            null,
                            true
                        )

                        // Any other installed model reaching this branch has a different id, so
                        // the card shows disabled with no action.
                        pendingUpdate != null -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = null,
                            enabled = false
                        )

                        else -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = activity.getString(ResourceR.string.str_offline_tts_model_download),
                            enabled = true
                        )
                    }
                    voiceAdapter.offlineModelRow = modelRow
                    // Installed voices are listed only under the installed header; card layouts
                    // list none.
                    val installedVoices = if (modelRow.layout == VoiceAdapter.OfflineModelLayout.INSTALLED_HEADER) {
                        // A null language code is passed as an empty string.
                        viewModel?.getOfflineVoicesForLanguage(languageCode ?: "").orEmpty()
                    } else {
                        emptyList()
                    }
                    voiceAdapter.setOfflineVoices(installedVoices, offlineVoiceEntries)
                    updateEmptyMessage()
                    return
                }
            }

            VoiceAdapter.ContentTab.RECENT,
            VoiceAdapter.ContentTab.FAVORITE -> Unit

            VoiceAdapter.ContentTab.MULTI_ROLE,
            VoiceAdapter.ContentTab.CLONE -> Unit
        }

        // Every tab except an offline voice list that returned above ends here with no model row.
        voiceAdapter.offlineModelRow = null
        // Recent and favorite keep the row states, so offline voices on those tabs still show
        // their download state.
        voiceAdapter.setOfflineVoices(
            emptyList(),
            if (contentTab == VoiceAdapter.ContentTab.RECENT || contentTab == VoiceAdapter.ContentTab.FAVORITE) {
                offlineVoiceEntries
            } else {
                emptyMap()
            }
        )
        updateEmptyMessage()
    }

    private fun updateEmptyMessage() {
        // Picks the empty-state text for the current tab, or null when the tab has something to
        // show.
        val emptyMessageRes = when (contentTab) {
            VoiceAdapter.ContentTab.VOICE_LIST -> when {
                voiceAdapter.getVoices().isNotEmpty() -> null
                voiceAdapter.hasAnyVoice() -> null
                // With nothing to list, the text depends on whether the offline section is
                // selected.
                getTtsViewModel()?.getTtsSettingsState()?.value?.isSelected == true -> ResourceR.string.str_no_offline_voices
                else -> ResourceR.string.str_no_tts_available
            }

            VoiceAdapter.ContentTab.RECENT -> if (voiceAdapter.recentVoices.isEmpty()) ResourceR.string.str_no_recent_voices else null
            VoiceAdapter.ContentTab.FAVORITE -> if (voiceAdapter.favoriteVoices.isEmpty()) ResourceR.string.str_no_favorite_voices else null
            VoiceAdapter.ContentTab.MULTI_ROLE,
            VoiceAdapter.ContentTab.CLONE -> null

        }
        // Without a binding the visibility stays unchanged.
        val emptyText = binding?.tvVoiceEmpty ?: return
        emptyText.visibility = if (emptyMessageRes != null) View.VISIBLE else View.GONE
        if (emptyMessageRes != null) {
            emptyText.setText(emptyMessageRes)
        }
        // The list and the empty text are never visible together.
        binding?.recyclerVoices?.visibility = if (emptyMessageRes != null) View.GONE else View.VISIBLE
    }

    private fun updateFilterLabels(selection: VoiceFilterSelection) {
        val currentBinding = binding ?: return
        currentBinding.tvGenderFilter.setText(
            when (selection.genders.singleOrNull()) {
                VoiceGenderFilter.MALE -> ResourceR.string.str_reader_male
                VoiceGenderFilter.FEMALE -> ResourceR.string.str_reader_female
                null -> if (selection.genders.isEmpty()) {
                    ResourceR.string.str_reader_gender
                } else {
                    ResourceR.string.str_reader_voice_filter_gender_both
                }
            }
        )
        // Texture and scene titles include the selected count; see formatFilterTitle.
        currentBinding.tvTextureFilter.text =
            formatFilterTitle(ResourceR.string.str_reader_voice_texture, selection.textureTagIds.size)
        currentBinding.tvSceneFilter.text = formatFilterTitle(ResourceR.string.str_reader_scene, selection.sceneTagIds.size)
        // The filter row's content description carries the full summary for screen readers.
        currentBinding.filterScrollView.contentDescription = buildFilterSummary(selection)
    }

    private fun setContentTab(contentTab: VoiceAdapter.ContentTab) {
        // The field is set before the adapter and the views read it.
        this.contentTab = contentTab
        voiceAdapter.setContentTab(contentTab)
        // Each tab opens scrolled to the top.
        binding?.recyclerVoices?.scrollToPosition(0)
        refreshContentViews()
    }

    /**
     * Removes the accessibility-focus action from the node info of the views it is installed on.
     */
    private class VoiceSelectAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_ACCESSIBILITY_FOCUS)
        }
    }

    private fun installAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, VoiceSelectAccessibilityDelegate())
    }

    /**
     * A null view is skipped. The selected state sets the selected background, text color and
     * isSelected flag; otherwise the plain ones.
     */
    private fun styleFilterButton(textView: TextView?, selected: Boolean) {
        textView ?: return
        textView.background = if (selected) {
            AppCompatResources.getDrawable(activity, com.solviria.app.reader.R.drawable.bg_dialog_filter_btn_sel)
        } else {
            AppCompatResources.getDrawable(activity, com.solviria.app.reader.R.drawable.bg_dialog_filter_btn)
        }
        textView.setTextColor(
            if (selected) {
                AppCompatResources.getColorStateList(
                    activity,
                    com.solviria.app.reader.R.color.reader_text_color_dialog_btn_sel
                )
            } else {
                AppCompatResources.getColorStateList(activity, com.solviria.app.reader.R.color.reader_color_text_1)
            }
        )
        textView.isSelected = selected
    }
    /**
     * Adds the title and then the values; an empty value list adds nothing, not even the title.
     */
    private fun appendFilterSection(sections: MutableList<String>, @StringRes titleRes: Int, values: List<String>) {
        if (values.isEmpty()) return
        sections.add(activity.getString(titleRes))
        sections.addAll(values)
    }

    /**
     * Spoken summary of the filters. For example, one male gender and one texture tag named Warm
     * give the filters label, the gender title, the male label, the texture title and Warm, joined
     * by ", ".
     */
    private fun buildFilterSummary(selection: VoiceFilterSelection): String {
        val sections = mutableListOf(activity.getString(com.solviria.app.reader.R.string.str_a11y_more_voice_filters))
        // A fixed order, so male is always listed before female.
        val genderFilters = listOf(VoiceGenderFilter.MALE, VoiceGenderFilter.FEMALE)
        val selectedGenders = selection.genders
        appendFilterSection(
            sections = sections,
            titleRes = ResourceR.string.str_reader_gender,
            values = genderFilters.filter { it in selectedGenders }.map { activity.getString(if (it == VoiceGenderFilter.MALE) ResourceR.string.str_reader_male else ResourceR.string.str_reader_female) }
        )

        val voiceTags = getTtsViewModel()?.getRemoteVoiceTags()
        val voiceItems = getTtsViewModel()?.getAllVoices()?.value.orEmpty().filterIsInstance<VoiceItem.RemoteVoiceItem>()
        // Tags from the tag list and from remote voices are merged, and distinctBy keeps the first
        // tag for each tagId.
        val listenTags = (voiceTags?.textureTags.orEmpty() + voiceItems.flatMap { it.remoteVoice.textureTags }).distinctBy { it.tagId }
        val hardcodeTags = (voiceTags?.sceneTags.orEmpty() + voiceItems.flatMap { it.remoteVoice.sceneTags }).distinctBy { it.tagId }

        appendFilterSection(
            sections = sections,
            titleRes = ResourceR.string.str_reader_voice_texture,
            values = listenTags.filter { it.tagId in selection.textureTagIds }.map { it.tagName }
        )
        appendFilterSection(
            sections = sections,
            titleRes = ResourceR.string.str_reader_scene,
            values = hardcodeTags.filter { it.tagId in selection.sceneTagIds }.map { it.tagName }
        )
        return sections.joinToString(", ")
    }

    private fun showUnfavoriteConfirmDialog(voiceItem: VoiceItem.BaseVoiceItem) {
        // Removal happens only when the user confirms; cancel does nothing.
        readerViewModel.postDialogSpec(
            DialogUiState.ShowDialogUiState(
                dialogId = "cancel_voice_favorite",
                description = TextStyle.secondaryStyle.copy(
                    text = TextSpec.FromResource(ResourceR.string.str_voice_unfavorite_confirm),
                    textGravity = Gravity.CENTER_HORIZONTAL
                ),
                positiveBtnUiState = ButtonState.primary.copy(
                    text = TextSpec.FromResource(ResourceR.string.str_confirm),
                    onClick = { updateVoiceFavorite(voiceItem, false) }
                ),
                negativeBtnUiState = ButtonState.negative.copy(
                    text = TextSpec.FromResource(ResourceR.string.str_cancel),
                    onClick = {}
                )
            )
        )
    }

    /**
     * A plan counts as in use if it is the current media selection while playing, paused or waiting, or if
     * its preview is playing. Either one blocks deletion.
     */
    private fun canDeleteMultiRolePlan(planId: String): Boolean {
        // A current media selection that is not a MultiRolePlan leaves currentPlan null, so it
        // never matches.
        val currentPlan = getTtsViewModel()?.getMediaState()?.value as? MultiRoleSelection.MultiRolePlan
        // Playing, paused or waiting playback of this plan is checked here; a null TTS view model
        // leaves both flags false, so deletion is allowed.
        val isSameAsCurrentPlayingPlan = currentPlan?.planId == planId &&
            (
                isTtsPlaying() ||
                getTtsViewModel()?.isPlaybackPaused() == true ||
                getTtsViewModel()?.isWaiting() == true
            )
        // A plan whose preview is playing also counts as in use.
        val isSameAsCurrentPreviewPlan = getTtsViewModel()?.observePlanPlaying(planId)?.value == true
        val canDelete = !isSameAsCurrentPlayingPlan && !isSameAsCurrentPreviewPlan
        ReaderLogger.debug(
            TAG,
            "canDeleteMultiRolePlan: planId=$planId, isSameAsCurrentPlayingPlan=$isSameAsCurrentPlayingPlan, isSameAsCurrentPreviewPlan=$isSameAsCurrentPreviewPlan"
        )
        return canDelete
    }

    private fun showDeletePlanConfirmDialog(voiceItem: MultiRoleDialogueVoiceItem) {
        // A row without a plan id cannot be deleted, so nothing happens.
        val planId = voiceItem.planId ?: return
        // The in-use check runs when the dialog opens, not again on confirm.
        if (!canDeleteMultiRolePlan(planId)) {
            ReaderLogger.warn(TAG, "showDeletePlanConfirmDialog blocked: plan currently in use, planId=$planId")
            ToastUtils.showShort(ResourceR.string.str_my_voices__cannot_delete_the_voice_currently_in_use)
            return
        }
        readerViewModel.postDialogSpec(
            DialogUiState.ShowDialogUiState(
                dialogId = "sure_to_delete_multi_role_plan",
                title = TextStyle.primaryStyle.copy(
                    text = TextSpec.FromResource(ResourceR.string.str_multi_role_delete_confirm_title)
                ),
                description = TextStyle.secondaryStyle.copy(
                    text = TextSpec.FromString(activity.getString(ResourceR.string.str_multi_role_delete_confirm_desc, voiceItem.title)),
                    textGravity = Gravity.CENTER_HORIZONTAL
                ),
                positiveBtnUiState = ButtonState.warning.copy(
                    text = TextSpec.FromResource(ResourceR.string.str_my_voices__delete),
                    onClick = { deleteMultiRolePlan(planId) }
                ),
                negativeBtnUiState = ButtonState.negative.copy(
                    text = TextSpec.FromResource(ResourceR.string.str_cancel),
                    onClick = {}
                )
            )
        )
    }

    private fun releaseTtsEngine(){
        // Asks AndroidTtsEngine to install a voice only when the reader has a TTS view model.
        if (readerViewModel.ttsViewModel != null) {
            AndroidTtsEngine.requestInstallVoice(activity)
        }
    }

    private fun deleteMultiRolePlan(planId: String) {
        // A blank book id stops the delete before any request is made.
        val bookId = readerViewModel.getBookId().takeIf { it.isNotBlank() } ?: run {
            ReaderLogger.warn(TAG, "deleteMultiRolePlan ignored: bookId is blank")
            return
        }
        // With no repository provider, or a provider that returns null, the failure toast shows at
        // once.
        val repository = Reader.multiRoleRepositoryProvider?.invoke() ?: run {
            ToastUtils.showShort(ResourceR.string.str_multi_role_delete_failed)
            return
        }
        lifecycleScope.launch {
            // Loading is shown for the delete call and hidden after either result.
            readerViewModel.showLoading()
            when (repository.deletePlan(bookId = bookId, planId = planId)) {
                is Result.Success -> {
                    ReaderLogger.info(TAG, "deleteMultiRolePlan success: planId=$planId")
                }

                else -> {
                    ReaderLogger.warn(TAG, "deleteMultiRolePlan failed: planId=$planId")
                    ToastUtils.showShort(ResourceR.string.str_multi_role_delete_failed)
                }
            }
            readerViewModel.hideLoading()
        }
    }

    /**
     * A count of zero gives the plain title; otherwise the count format wraps the title and the
     * count.
     */
    private fun formatFilterTitle(@StringRes titleRes: Int, selectedCount: Int): String {
        var title = activity.getString(titleRes)
        if (selectedCount != 0) {
            title = activity.getString(ResourceR.string.str_reader_voice_filter_selected_count, title, selectedCount)
        }
        return title
    }

    // Only custom plans with an id offer the edit/delete menu.
    private fun showPlanMoreMenu(anchor: View, item: MultiRoleDialogueVoiceItem) {
        val planType = item.planType
        val planId = item.planId
        // Edit and delete apply only to custom plans with a non-blank id; other rows show no menu.
        if (planType == MultiRolePlanType.CUSTOM && planId != null && !planId.isBlank()) {
            val context = anchor.context
            val builder = Balloon.Builder(context)
            builder.setLayout(com.solviria.app.reader.R.layout.view_multi_role_plan_more_menu)
            builder.setIsVisibleArrow(false)
            builder.setWidth(Int.MIN_VALUE)
            builder.setHeight(Int.MIN_VALUE)
            val dp6 = com.solviria.app.core.R.dimen.dp_6
            builder.setPaddingLeftResource(dp6)
            builder.setPaddingRightResource(dp6)
            builder.setPaddingTopResource(dp6)
            builder.setPaddingBottomResource(dp6)
            val dp12 = com.solviria.app.core.R.dimen.dp_12
            builder.setMarginRightResource(dp12)
            builder.setCornerRadiusResource(dp12)
            builder.setBackgroundColorResource(com.solviria.app.core.R.color.reader_common_color_dialog_bg2)
            builder.setBalloonAnimation(BalloonAnimation.NONE)
            builder.setDismissWhenTouchOutside(true)
            builder.setDismissWhenShowAgain(true)
            builder.setLifecycleOwner(activity as? LifecycleOwner)
            // A new balloon replaces any earlier one stored in tipBalloon.
            tipBalloon = builder.build()
            tipBalloon?.getContentView()?.let { contentView ->
                contentView.findViewById<View>(com.solviria.app.reader.R.id.editLayout).throttleClick {
                    openMultiRoleConfig(
                        CalveViaEvent.OpenConfigClick(
                            mode = CalveViaEvent.ConfigMode.EDIT,
                            planType = planType,
                            planId = planId,
                            planName = item.title,
                        )
                    )
                    dismissTipBalloon()
                }
                // Delete asks for confirmation first; the balloon closes either way.
                contentView.findViewById<View>(com.solviria.app.reader.R.id.deleteLayout).throttleClick {
                    showDeletePlanConfirmDialog(item)
                    dismissTipBalloon()
                }
            }
            tipBalloon?.showAsDropDown(anchor)
        }
    }

    private fun isTtsPlaying(): Boolean {
        // Only PlaybackState.Playing counts; paused and waiting are checked separately where
        // needed.
        return getTtsViewModel()?.playbackState?.value == PlaybackState.Playing
    }
    private fun onSettingsClick(view: View) {
        showVoiceFilterBottomSheet()
    }

    private fun onDismissClick(view: View) {
        dismiss()
    }

    private fun onMultiRoleTabClick(view: View) {
        setContentTab(VoiceAdapter.ContentTab.MULTI_ROLE)
    }

    private fun onSingleRoleTabClick(view: View) {
        releaseTtsEngine()
    }

    private fun onLanguageSelectorClick(view: View) {
        // Opening the language sheet is also recorded for analytics.
        Reader.emitAnalytics(ClickEvent("Voice_Click_Language"))
        AnalyticsUtil.trackShow("rdify_ainvest_voice_voiceSelect_languageSelector")
        showVoiceLanguageFilterBottomSheet()
    }

    /** Starts following the offline catalog once. **/
    private fun startOfflineCatalogUpdates() {
        // While filterJob is non-null nothing starts, so at most one catalog follower runs per
        // showing.
        if (filterJob != null) return
        filterJob = lifecycleScope.launch {
            // Without a view model the job ends, but filterJob stays set until dismiss.
            val vm = getTtsViewModel() ?: return@launch
            launch { catalogUpdates(
                offlineCatalog = vm,
                voiceSelect = this@VoiceSelectPopupWindow
            )}
        }
    }

    private fun startOfflineVoiceAction(voiceId: String) {
        // The catalog is read when the action is requested and passed on unchanged.
        val catalogItem = getTtsViewModel()?.offlineModelDownloadDTO?.value ?: return
        lifecycleScope.launch {
            runOfflineVoiceAction(voiceId, this@VoiceSelectPopupWindow, catalogItem)
        }
    }

    private fun startOfflineModelAction() {
        val vm = getTtsViewModel() ?: return
        val catalogItem = vm.offlineModelDownloadDTO.value ?: return
        // Without a network the failure toast shows and nothing starts.
        if (!NetworkChecker.isNetworkAvailable(activity)) {
            ReaderLogger.warn("VoiceSelectPopupWindow", "Offline model action blocked: network unavailable")
            showOfflineModelFailedToast()
            return
        }
        lifecycleScope.launch {
            try {
                val installedUpdate = downloadCoordinator.readInstalledModel()
                // An unfinished run for this exact catalog model and version.
                val restoredRun = downloadRun?.takeIf { run ->
                    run.catalog.modelId == catalogItem.modelId &&
                        run.catalog.version == catalogItem.version &&
                        run.status != OfflineTtsDownloadRunStatus.FINISHED
                }
                // An installed model of the same id but another version is updated; otherwise the pack is downloaded.
                if (installedUpdate != null && (restoredRun == null || installedUpdate.modelId != catalogItem.modelId || installedUpdate.version != catalogItem.version)) {
                    // An installed model with another id, or the same version with no unfinished
                    // run, fails this check; the catch below then shows the failure toast.
                    check(installedUpdate.modelId == catalogItem.modelId && installedUpdate.version != catalogItem.version) {
                        "Offline model does not have a compatible update"
                    }
                    // Any voice preview stops before the update starts.
                    getTtsViewModel()?.stopSingleVoicePreview()
                    ReaderLogger.info(
                        "VoiceSelectPopupWindow",
                        "Offline model update clicked: from=${installedUpdate.version}, to=${catalogItem.version}"
                    )
                    val action = downloadCoordinator.startModelUpdate(catalogItem)
                    modelUpdateAction = action
                } else {
                    ReaderLogger.info("VoiceSelectPopupWindow", "Offline pack download clicked: version=${catalogItem.version}")
                    val run = downloadCoordinator.startOfflineTtsDownload(catalogItem)
                    // Any run that is not finished is stored as RUNNING, so the card shows
                    // progress before the next poll reads the real status.
                    downloadRun = if (run.status == OfflineTtsDownloadRunStatus.FINISHED) run else run.copy(status = OfflineTtsDownloadRunStatus.RUNNING)
                }
                // The installed model read above becomes modelUpdateRequest, so updateVoiceList
                // sees it at once.
                modelUpdateRequest = installedUpdate
                // Redraws from the coordinator's state straight away.
                refreshPanelAfterPrefetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ReaderLogger.warn("VoiceSelectPopupWindow", "Offline model action failed: ${e::class.java.simpleName}", e)
                onOfflineModelActionFailed()
            }
        }
    }

    /**
     * Makes sure the catalog follower runs, then starts a single polling loop.
     */
    private fun startOfflinePanelUpdates() {
        startOfflineCatalogUpdates()
        if (offlinePanelJob != null) return
        // The prefetch is cancelled because the loop does the same work.
        offlineModelJob?.cancel()
        offlineModelJob = null
        // Refreshes the offline model state every second while the popup is showing.
        offlinePanelJob = lifecycleScope.launch {
            // The loop ends once the popup stops showing, and onDismiss cancels it as well.
            while (isActive && isShowing) {
                try {
                    refreshOfflinePanelState()
                    refreshPanelAfterPrefetch()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ReaderLogger.warn("VoiceSelectPopupWindow", "Offline model state display failed: ${e::class.java.simpleName}", e)
                    // After a failure the offline rows are emptied, not left stale.
                    offlineVoiceEntries = emptyMap()
                    refreshPanelAfterPrefetch()
                }

                delay(1_000L)
            }
        }
    }

    /**
     * Each collector runs under repeatOnLifecycle, which starts it when the lifecycle reaches the
     * given state and cancels it when it drops below. The RESUMED ones pause with the screen,
     * while the CREATED ones run until destruction.
     */
    private fun setupObserver() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.collectCurrentVoice()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.collectLocale()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                observer.collectMediaState()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                observer.collectMultiRolePanelState()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                observer.collectFavoriteVoices()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.collectNavigationState()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.collectOfflineFilter()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.collectPreviewState()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observer.collectOfflineCatalogVisibility()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.collectCurrentSelection()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observer.collectOfflineVoices()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.collectCloneVoices()
            }
        }
    }
    /** Starts the voice list observers; each collects a never-ending flow in its own coroutine. */
    private fun launchVoiceObservers() {
        lifecycleScope.launch { observeRecentVoices() }
        lifecycleScope.launch { observeAllVoices() }
        lifecycleScope.launch { observeVoices() }
        lifecycleScope.launch { observeVoiceList() }
        lifecycleScope.launch { observeTtsSettings() }
    }

    /**
     * 监听 TTS 设置变化，并同步到 Prefs 的 ttsSettings。
     */
    private suspend fun observeTtsSettings() {
        // Each settings emission only redraws the content views; the value itself is not read.
        ttsViewModel?.getTtsSettingsState()?.collect { settings ->
            refreshContentViews()
        }
    }

    private suspend fun observeVoiceList() {
        // A new list replaces the adapter's voices, followed by a full rebind and a forced layout.
        ttsViewModel?.getVoiceListFlow()?.collect { voiceList ->
            voiceAdapter.setVoices(voiceList)
            voiceAdapter.notifyDataSetChanged()
            refreshLayout()
        }
    }

    private suspend fun observeVoices() {
        // Recommended voices update and the recent header row is redrawn.
        ttsViewModel?.voices?.collect { voiceList ->
            voiceAdapter.setRecommendedVoices(voiceList)
            voiceAdapter.notifyRecentHeaderChanged()
        }
    }

    /**
     * Resolves the stored voice id list against the online and offline voices, keeping the stored
     * order and dropping ids that match no voice.
     */
    private suspend fun observeRecentVoices() {
        val model = ttsViewModel ?: return
        val favoriteVoices =
            combine(
                ReaderPreference.getVoiceIdList(),
                model.getAllVoices(),
                model.offlineVoices
            ) { voiceIds, allVoices, offlineVoices ->
                val mergedVoices = allVoices + offlineVoices
                val voiceMap = mergedVoices.filterIsInstance<VoiceItem.BaseVoiceItem>()
                    .associateBy { it.voiceId }
                voiceIds.mapNotNull { id -> voiceMap[id] }
            }

        favoriteVoices.collect { voiceList ->
            val newFavoriteIds = voiceList.mapTo(LinkedHashSet()) { it.voiceId }
            val favoriteIdsChanged = selectedVoiceIds != newFavoriteIds

            // Downloads are started only when the id set has changed, and only after offline state
            // has loaded for this showing.
            if (favoriteIdsChanged) {
                selectedVoiceIds = newFavoriteIds
                if (offlineModeEnabled) {
                    downloadSelectedVoices()
                }
            }

            voiceAdapter.setRecentVoices(voiceList)
            voiceAdapter.notifyDataSetChanged()
            // The offline state is refreshed because offline row states also appear on the recent
            // tab.
            refreshPanelAfterPrefetch()
            refreshLayout()
        }
    }

    private suspend fun observeAllVoices() {
        ttsViewModel?.getAllVoices()?.collect { voiceList ->
            voiceAdapter.setPlanVoices(voiceList)
        }
    }
    /** Voice ids of the recent list; while offline mode is on, their offline voices are fetched. */
    private var selectedVoiceIds: Set<String> = emptySet()

    private val offlineModeEnabled: Boolean get() = offlineMode

    /** Starts the offline download of each recent offline voice whose playback voice is not on the device. */
    private fun downloadSelectedVoices() {
        // Only ids present in the current catalog are considered.
        val catalogIds = getTtsViewModel()?.offlineModelDownloadDTO?.value?.voices?.map { it.voiceId }.orEmpty()
        // Voices already on the device are skipped. Each remaining voice goes through the consent
        // check, so a TRIAL-tier device may show the trial dialog.
        selectedVoiceIds
            .filter { it in catalogIds }
            .filterNot { OfflineVoiceId.playbackId(it) in downloadedPlaybackIds }
            .forEach { requestOfflineVoiceAction(it) }
    }

    /** Reloads the offline panel state and the voice list once the offline catalog has arrived. */
    internal fun refreshPanelAfterPrefetch() {
        // Each call starts its own coroutine, so calls made close together run side by side.
        lifecycleScope.launch {
            refreshOfflinePanelState()
            updateVoiceList()
        }
    }

    /** Lays the filter row and the list out again after their content changed. */
    private fun refreshLayout() = forceLayoutViews()

    /**
     * Indirection used by the offline and filter code.
     */
    private fun getTtsViewModel(): TtsViewModel? = ttsViewModel

    /** Offline actions of an offline voice row run behind the same availability and trial checks as the model card. */
    private fun runAction(action: () -> Unit) = withOfflineTrialConsent(action)

    /** Whether the device and book offer offline voices at all; set from the view model on each show. */
    private var offlineEntryAvailable = false

    private fun updateOfflineEntryAvailability(available: Boolean) {
        // The value is stored before the redraw, which reads it through checkOfflineAvailability.
        offlineEntryAvailable = available
        refreshContentViews()
    }

    /** Offline voices can be used when the device supports them and the book does not restrict them. */
    internal fun checkOfflineAvailability(): Boolean =
        offlineEntryAvailable && !(::voiceAdapter.isInitialized && voiceAdapter.isOfflineRestricted())

    internal fun canUseOfflineVoices(): Boolean = checkOfflineAvailability()

    /** Forgets what this showing learned about offline voices and stops a running voice preview. */
    private fun clearPanelState() {
        offlineMode = false
        offlineVoiceEntries = emptyMap()
        ttsViewModel?.stopSingleVoicePreview()
    }

    /** Applies a multi-role panel state: the adapter's plan row, the entry tab, and a saved plan to re-select. */
    private fun updatePanelState(uiState: PanelState?) {
        // A null state changes nothing.
        if (uiState == null) return
        voiceAdapter.setCalveViaUiState(uiState)
        updateEntryVisibility(uiState.isEnabled)
        autoSelectSavedPlan(uiState)
    }

    private fun onRestrictedVoiceClick() {
        showOfflineResourceUnavailableToast()
    }

    private fun showOfflineTtsBlockedToast() {
        // Shown when multi-role availability blocks offline actions.
        ToastUtils.showShort(ResourceR.string.str_offline_tts_resource_unavailable)
    }

    /** The catalog is still the one offered and offline voices are still usable. */
    private fun isOfflineModelDownloadReady(catalog: OfflineModelDownloadDTO): Boolean =
        checkOfflineAvailability() && getTtsViewModel()?.offlineModelDownloadDTO?.value == catalog

    private fun onOfflineModelActionFailed() {
        // After a failure the panel is refreshed from the coordinator, so no forced RUNNING status
        // stays on screen.
        showOfflineModelFailedToast()
        refreshPanelAfterPrefetch()
    }

    /** Every new offline catalog refreshes the offline panel and the list. */
    private suspend fun catalogUpdates(offlineCatalog: TtsViewModel, voiceSelect: VoiceSelectPopupWindow) {
        // The catalog value is not read; any emission triggers a refresh.
        offlineCatalog.offlineModelDownloadDTO.collect {
            voiceSelect.refreshPanelAfterPrefetch()
        }
    }

    /** Downloads one offline voice of [catalog]; needs a network, and a failure shows the model failure toast. */
    private suspend fun runOfflineVoiceAction(
        voiceId: String,
        window: VoiceSelectPopupWindow,
        catalog: OfflineModelDownloadDTO,
    ) {
        if (!NetworkChecker.isNetworkAvailable(window.activity)) {
            ReaderLogger.warn(LOG_TAG, "Offline voice action blocked: network unavailable")
            window.showOfflineModelFailedToast()
            return
        }
        try {
            ReaderLogger.info(LOG_TAG, "Offline voice download clicked: id=$voiceId")
            // Starts the download of one voice for the given catalog, then refreshes from the
            // coordinator.
            window.downloadCoordinator.startVoiceDownload(catalog, voiceId)
            window.refreshPanelAfterPrefetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ReaderLogger.warn(LOG_TAG, "Offline voice action failed: ${e::class.java.simpleName}", e)
            window.onOfflineModelActionFailed()
        }
    }

    internal fun onLocaleChanged(locale: Locale?) = applyLanguageFilter(locale)

    internal fun selectContentTab(tab: VoiceAdapter.ContentTab) = setContentTab(tab)

    internal fun refreshFilterTabs() = refreshContentViews()

    /** The offline guide dialog while it is open. */
    internal val guideDialog: Dialog? get() = dialog

    internal val viewModel: TtsViewModel? get() = ttsViewModel

    /** Gives the voice list its row count as collection info, so screen readers announce "n items". */
    private class VoiceListAccessibilityDelegate(private val list: RecyclerView) :
        RecyclerViewAccessibilityDelegate(list) {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // A list with no adapter reports zero rows. For example, 12 rows give a 12 by 1
            // collection that is not hierarchical.
            val count = list.adapter?.itemCount ?: 0
            info.setCollectionInfo(AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(count, 1, false))
        }
    }

    /** The popup's collectors, each started by [setupObserver] under its own lifecycle state. */
    private val observer = Observers()

    /**
     * Entry points for setupObserver. Each one collects a view model flow and applies it to the
     * adapter or the views.
     */
    private inner class Observers {
        suspend fun collectCurrentVoice() = observeCurrentVoice()

        suspend fun collectLocale() = observeLocale()

        suspend fun collectMediaState() = observeMediaState()

        /** Multi-role panel state: plan row, entry tab and saved-plan selection. */
        suspend fun collectMultiRolePanelState() {
            ttsViewModel?.multiRoleProgress?.collect { updatePanelState(it) }
        }

        /** Voice ids stored as favorites, resolved against the online and offline voices. */
        suspend fun collectFavoriteVoices() {
            val model = ttsViewModel ?: return
            // The stored favorite ids are resolved against the online and offline voices.
            combine(
                ReaderPreference.getFavoriteVoiceIdList(),
                model.getAllVoices(),
                model.offlineVoices
            ) { ids, allVoices, offlineVoices ->
                val voiceMap = (allVoices + offlineVoices).filterIsInstance<VoiceItem.BaseVoiceItem>()
                    .associateBy { it.voiceId }
                // Both the raw ids and the voices they resolve to are passed on; favoriteVoiceIds
                // keeps ids that resolved to no voice.
                ids to ids.mapNotNull { voiceMap[it] }
            }.collect { (ids, voices) ->
                favoriteVoiceIds = ids.toSet()
                // The collected value replaces any change made earlier by updateVoiceFavorite.
                voiceAdapter.setFavorites(favoriteVoiceIds, voices)
                updateEmptyMessage()
            }
        }

        suspend fun collectNavigationState() = observeNavigationState()

        suspend fun collectOfflineFilter() {
            ttsViewModel?.offlineFilter?.collect(OfflineStateCollector(this@VoiceSelectPopupWindow))
        }

        /** Preview voice, playing flag and progress drive the preview rows of the adapter. */
        suspend fun collectPreviewState() {
            val model = ttsViewModel ?: return
            val combiner = TripleCombiner()
            combine(model.previewVoiceId, model.isPreviewPlaying, model.previewProgress) { id, playing, progress ->
                combiner(id, playing, progress)
            }.collect(TripleCollector(this@VoiceSelectPopupWindow, model))
        }

        /** The offline tab's visibility loads the offline catalog and its red dot. */
        suspend fun collectOfflineCatalogVisibility() {
            val model = ttsViewModel ?: return
            // coroutineScope ties any work the loader launches to this collection, so both are
            // cancelled together.
            kotlinx.coroutines.coroutineScope {
                val loader = OfflineCatalogLoader(this@VoiceSelectPopupWindow, this)
                // Only real changes in visibility reach the loader.
                model.offlineFilter.map { it.isVisible }.distinctUntilChanged().collect { loader(it) }
            }
        }

        suspend fun collectCurrentSelection() {
            ttsViewModel?.getCurrentSelection()?.collect { updateFilterLabels(it) }
        }

        /** Offline voices on the device: their playback ids count as downloaded. */
        suspend fun collectOfflineVoices() {
            ttsViewModel?.offlineVoices?.collect { voices ->
                downloadedPlaybackIds = voices.mapTo(LinkedHashSet()) { it.playbackVoiceId }
                refreshPanelAfterPrefetch()
            }
        }

        suspend fun collectCloneVoices() {
            ttsViewModel?.getCloneVoices()?.collect { voices ->
                voiceAdapter.setCloneVoices(voices)
                updateEmptyMessage()
            }
        }
    }

    /**
     * The binding must exist before initView and setupObserver, which read it; this block comes
     * after every property, so the collectors it starts find [observer] and the fields they set made.
     */
    init {
        setContentView(R.layout.voice_select_dialog)
        // The non-null assertion throws if the inflated layout has no data binding.
        binding = DataBindingUtil.bind(contentView)!!
        initView()
        setupObserver()
        launchVoiceObservers()
    }

    companion object {
        private const val TAG = "VoiceSelectPopupWindow"
        private const val tag = TAG
        private const val LOG_TAG = "VoiceSelectPopupWindow"
        /**
         * True only while the popup shows, offline voices are usable, and the view model still
         * offers the same model id and version as dto.
         */
        private fun matchesCurrentOfflineModel(
            popupWindow: VoiceSelectPopupWindow,
            dto: OfflineModelDownloadDTO,
        ): Boolean {
            val modelDownload = popupWindow.ttsViewModel
                ?.offlineModelDownloadDTO
                ?.value
            return popupWindow.isShowing &&
                popupWindow.checkOfflineAvailability() &&
                modelDownload?.modelId == dto.modelId &&
                modelDownload.version == dto.version
        }
    }
}
