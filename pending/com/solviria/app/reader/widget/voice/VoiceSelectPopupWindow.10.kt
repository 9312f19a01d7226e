package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.cbas.voice.VoiceType
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.GroupHeaderDecoration
import com.solviria.app.reader.widget.NightModeListener
import com.skydoves.balloon.Balloon
import app.reader.databinding.VoiceFilterBinding
import app.event.ClickEvent
import app.event.ShowEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import java.io.File

@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    context: Activity,
    private val readerViewModel: ReaderViewModel,
    private val lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val multiRoleConfigResultLauncher: ActivityResultLauncher<Intent>,
    onDismissAction: () -> Unit
) : BasePopupWindow(context, lifecycle, parentView, onDismissAction), NightModeListener {
    private var tipBalloon: Balloon? = null
    private lateinit var voiceAdapter: VoiceAdapter
    private var filterView: GroupHeaderDecoration? = null
    private var isPreviewMode = false
    private var binding: VoiceFilterBinding? = null
    private var refreshJob: Job? = null
    private var downloadJob: Job? = null
    private var guideJob: Job? = null
    private var activity: Activity? = context

    /**
     * The view model is scoped to the hosting activity, so it is shared with the reader screen and
     * not owned by this popup. It is null when the context is not a ViewModelStoreOwner.
     */
    private val ttsViewModel: TtsViewModel? by lazy {
        (context as? ViewModelStoreOwner)?.let { ViewModelProvider(it)[TtsViewModel::class.java] }
    }
    private val downloadCoordinator by lazy { OfflineTtsDownloadCoordinator(context) }
    private val assetStore by lazy { OfflineVoiceAssetStore(context) }

    private var voiceItemMap: Map<String, VoiceAdapter.OfflineVoiceRowState> = emptyMap()
    private var contentTab = VoiceAdapter.ContentTab.VOICE_LIST
    private var downloadedVoiceIds: Set<String> = emptySet()
    private var downloadingVoiceIds: Set<String> = emptySet()

    private val listener = object : VoiceItemListener {
        override fun onVoiceSelected(voiceItem: VoiceItem) {
            if (voiceItem is VoiceItem.BaseVoiceItem) {
                // Maps the item subclass to the analytics voice_type. The "unknown" branch covers
                // base items of any other kind.
                val voiceType = when (voiceItem) {
                    is VoiceItem.LocalVoiceItem -> "builtin"
                    is VoiceItem.RemoteVoiceItem -> "ai_model"
                    is VoiceItem.CloneVoiceItem -> "private"
                    else -> "unknown"
                }
                Reader.track(
                    ClickEvent(
                        "Voice_Click_Voice", mapOf(
                            "voice_type" to voiceType,
                            "voice_name" to voiceItem.voiceName,
                            "language" to (voiceItem.locale.language ?: "unknown")
                        )
                    )
                )
                // The "type" field reports the offline or pro setting from the current TTS
                // settings, not the kind of the tapped item.
                AnalyticsUtil.trackClick(
                    "rdify_ainvest_voice_voiceSelect_voiceCardList",
                    mutableMapOf(
                        "name" to voiceItem.voiceName,
                        "language" to (voiceItem.locale.language ?: "unknown"),
                        "type" to if (ttsViewModel?.ttsSettingsState?.value?.isSelected == true) VoiceType.OFFLINE.value
                        else VoiceType.PRO.value
                    )
                )
                val path = if (voiceItem is VoiceItem.OfflineVoiceItem)
                    voiceItem.offlineVoice?.voiceId?.let { voiceItemMap[it] }?.localPath
                        ?.let { Uri.fromFile(File(it)).toString() }
                else null

                // Offline selection runs inside runAction, while other kinds select at once and
                // also upload the choice through readerViewModel. Offline voices are never
                // uploaded here.
                if (voiceItem is VoiceItem.OfflineVoiceItem) {
                    runAction {
                        // The adapter marks the preview voice only when a local file exists;
                        // selectSingleVoice is still called with a null path otherwise.
                        if (path != null) {
                            voiceAdapter.selectPreviewVoice(voiceItem.voiceId)
                        }
                        ttsViewModel?.selectSingleVoice(
                            voiceItem,
                            path
                        )
                    }
                } else {
                    ttsViewModel?.selectSingleVoice(voiceItem, path)
                    readerViewModel.uploadSelectVoice(voiceItem)
                }
            }
        }
    }

    /**
     * The binding must exist before initView and setupObserver, which read it.
     */
    init {
        setContentLayout(R.layout.voice_select_dialog)
        binding = DataBindingUtil.bind(contentView)
        initView()
        setupObserver()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        ReaderLogger.debug(
            tag, "onDayNightModeChange"
        )
        binding?.rootLayout?.background =
            ContextCompat.getDrawable(
                getActivity(),
                R.drawable.bg_reader_dialog
            )
        binding?.gapView?.setBackgroundColor(
            ContextCompat.getColor(
                getActivity(),
                R.color.reader_color_dialog_divider
            )
        )

        binding?.btnLanguage?.background = ContextCompat.getDrawable(
            getActivity(),
            R.drawable.bg_dialog_filter_btn
        )
        binding?.btnLanguage?.setTextColor(
            ContextCompat.getColor(
                getActivity(),
                R.color.reader_color_text_1
            )
        )

        binding?.btnPro?.background = ContextCompat.getDrawable(
            getActivity(),
            R.drawable.bg_dialog_filter_btn
        )
        binding?.btnPro?.setTextColor(
            ContextCompat.getColor(
                getActivity(),
                R.color.reader_color_text_1
            )
        )
        binding?.btnBasic?.background =
            ContextCompat.getDrawable(
                getActivity(),
                R.drawable.bg_dialog_filter_btn
            )
        binding?.btnBasic?.setTextColor(
            ContextCompat.getColor(
                getActivity(),
                R.color.reader_color_text_1
            )
        )
        // Content views and all adapter rows are redrawn because their colours depend on the night
        // mode.
        refreshContentViews()
        voiceAdapter.notifyDataSetChanged()

        // The old decoration is removed before a new one is added. Otherwise the group headers
        // would be drawn twice and keep their old day or night colours.
        filterView?.let {
            binding?.recyclerVoices?.removeItemDecoration(it)
        }
        val filterView = GroupHeaderDecoration(voiceAdapter)
        this.filterView = filterView
        binding?.recyclerVoices?.addItemDecoration(filterView)
    }

    override fun show(anchor: View) {
        // Guard against a second show while visible, which would relaunch the collectors below and
        // reset state mid-use.
        if (isShowing) return
        isPreviewMode = false
        // Clear per-session state before super.show so rows from an earlier opening cannot supply
        // stale local paths.
        voiceItemMap = emptyMap()
        super.show(anchor)
        // Cancel and relaunch every collector job on each show so only one collector of each kind
        // is ever active.
        guideJob?.cancel()
        binding?.offlineTabRedDot?.visibility = View.GONE
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            ttsViewModel?.offlineVoiceAvailable?.collectLatest { hasOfflineVoice ->
                updateOfflineEntryAvailability(hasOfflineVoice)
            }
        }
        downloadJob?.cancel()
        // Any change in status message, multi-role playback or speed redraws the content views.
        // The combined Triple is not read; it only serves as the trigger.
        downloadJob =
            lifecycleScope.launch {
                // When the context is not a ViewModelStoreOwner, ttsViewModel is null and these
                // collectors do nothing.
                ttsViewModel?.run {
                    combine(
                        statusMessage,
                        isMultiRolePlaying,
                        playbackSpeed
                    ) { message, isMultiRole, speed ->
                        Triple(message, isMultiRole, speed)
                    }.collect {
                        refreshContentViews()
                    }
                }
            }
        startOfflineCatalogUpdates()
        prefetchOfflinePanelState()
        refreshContentViews()
        // The panel is scrolled so that the voice, previous, play/pause, next and speed controls
        // stay visible above the popup. Ids not present in parentView are skipped.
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
            scrollIntoViews(list, anchor)
        }
        ReaderLogger.info(
            tag,
            "show: notify multirole panel shown"
        )
        // The multi-role panel logic is told about the show only after the popup is visible and
        // the views are laid out.
        ttsViewModel?.handleVoicePanelEvent(CalveViaEvent.PanelShown)
        Reader.track(ShowEvent("Listener_Show_Timbre"))
        Reader.track(ShowEvent("Voice_Show_Voice"))
        AnalyticsUtil.trackEvent("rdify_ainvest_voice")
        AnalyticsUtil.trackEvent("rdify_ainvest_voice_voiceSelect_voiceCardList")
    }

    interface VoiceItemListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    companion object {
        private const val tag = "VoiceSelectPopupWindow"
    }
}
