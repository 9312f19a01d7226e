package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.offline.OfflineLanguages
import com.solviria.app.reader.tts.offline.OfflineModelUpdateAction
import com.solviria.app.reader.tts.offline.OfflineModelUpdateStatus
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRun
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRunStatus
import com.solviria.app.reader.tts.uistates.VoiceGenderFilter
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.NightModeListener
import com.solviria.app.resource.R
import com.skydoves.balloon.Balloon
import databinding.PopupVoiceSelectBinding
import kotlin.math.ceil
import kotlinx.coroutines.Job
import offlinetts.models.InstalledModel
import app.tts.filter.VoiceFilterSelection

@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow : BasePopupWindow(), NightModeListener {
    private lateinit var voiceAdapter: VoiceAdapter
    private var refreshJob: Job? = null
    private var tipBalloon: Balloon? = null
    private var contentTab: VoiceAdapter.ContentTab = VoiceAdapter.ContentTab.VOICE_LIST
    private var dialog: Dialog? = null
    private var offlineMode = false
    private var filterSheet: VoiceFilterBottomSheet? = null
    private var guideJob: Job? = null
    private var downloadRun: OfflineTtsDownloadRun? = null
    private var modelUpdateRequest: InstalledModel? = null
    private var modelUpdateAction: OfflineModelUpdateAction? = null
    private var offlineVoiceEntries: Map<String, VoiceAdapter.OfflineVoiceRowState> = emptyMap()
    private var downloadedPlaybackIds: Set<String>? = null
    private var binding: PopupVoiceSelectBinding? = null

    companion object

    interface OnVoiceSelectListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    /**
     * Rebuilds the offline model row and offline voice list for the current tab; every path clears
     * or sets both and then refreshes the empty message, so the adapter never keeps a row from a
     * previous state.
     */
    private fun updateVoiceList() {
        // Can run before the adapter is created; returning early avoids an uninitialized lateinit
        // access.
        if (!::voiceAdapter.isInitialized) return
        if (!checkOfflineAvailability()) {
            voiceAdapter.offlineModelRow = null
            voiceAdapter.setOfflineVoices(emptyList(), emptyMap())
            updateEmptyMessage()
            return
        }

        val viewModel = getTtsViewModel()
        val model = viewModel?.offlineModelDownload?.value
        val languageCode = viewModel?.localeFlow?.value?.language

        fun buildCardItem(
            voices: List<VoiceAdapter.OfflineVoicePreview>,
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

        fun buildHeaderItem(title: String? = null, enabled: Boolean = true): VoiceAdapter.OfflineModelRow =
            VoiceAdapter.OfflineModelRow(VoiceAdapter.OfflineModelLayout.INSTALLED_HEADER, title, enabled)

        when (contentTab) {
            VoiceAdapter.ContentTab.VOICE_LIST -> {
                // The offline block applies only when TTS is selected, the locale language is
                // supported offline and a model download entry exists; otherwise control falls
                // through to the generic reset at the end.
                if (viewModel?.ttsSettingsState?.value?.isSelected == true
                    && languageCode in OfflineLanguages.getSupportedLanguages()
                    && model != null
                ) {
                    // Offline content stays hidden until offline mode is on, even if a model is
                    // available.
                    if (!offlineMode) {
                        voiceAdapter.offlineModelRow = null
                        voiceAdapter.setOfflineVoices(emptyList(), emptyMap())
                        updateEmptyMessage()
                        return
                    }

                    val pendingUpdate = modelUpdateRequest
                    // A run or update only counts if it targets this exact model id and version,
                    // so stale progress from an older catalog entry is ignored.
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
                            VoiceAdapter.OfflineVoicePreview(
                                it.voiceId,
                                it.name,
                                it.avatar,
                                offlineVoiceEntries[it.voiceId]?.demoUrl
                                    ?: it.demoFile.takeIf { file -> file.startsWith("https://") }
                            )
                        }
                        .toList()
                    // A model with no voices for this language gets no row at all instead of an
                    // empty card.
                    if (languageVoices.isEmpty()) {
                        voiceAdapter.offlineModelRow = null
                        voiceAdapter.setOfflineVoices(emptyList(), emptyMap())
                        updateEmptyMessage()
                        return
                    }

                    // Size shown is what is still left to fetch when a matching run exists,
                    // otherwise the full package; rounded up to whole MiB, e.g. 1,572,864 bytes
                    // gives 1.5 and shows 2, so a partial MiB never shows as 0.
                    val remainingSize = activeRun?.remainingModelDownloadBytes() ?: model.packageSizeBytes
                    val sizeLabel = getActivity().getString(
                        R.string.str_offline_tts_model_size_approx,
                        ceil(remainingSize.toDouble() / (1024 * 1024)).toLong()
                    )
                    // Order matters: a running update beats everything, then a pending version
                    // change, then an in-flight or failed download, and only then the installed or
                    // blocked states; reordering changes which row wins when several conditions
                    // hold at once.
                    val modelRow = when {
                        activeUpdate?.status == OfflineModelUpdateStatus.RUNNING -> {
                            val progress = activeUpdate.progressPercent
                            val progressText = progress?.let { " ${it.toInt()}%" }.orEmpty()
                            buildHeaderItem(
                                "${getActivity().getString(R.string.str_offline_tts_model_updating)}$progressText",
                                false
                            )
                        }

                        // Pending model with the same id but a different version means an update
                        // is available; FAILED or INTERRUPTED update status switches the label to
                        // the retry text while keeping the header tappable.
                        pendingUpdate?.let { it.modelId == model.modelId && it.version != model.version } == true -> {
                            buildHeaderItem(
                                getActivity().getString(
                                    if (activeUpdate?.status == OfflineModelUpdateStatus.FAILED ||
                                        activeUpdate?.status == OfflineModelUpdateStatus.INTERRUPTED
                                    ) {
                                        R.string.str_offline_tts_model_update_failed
                                    } else {
                                        R.string.str_offline_tts_model_update
                                    }
                                ),
                                true
                            )
                        }

                        // Progress is shown with no action label while the run is pending or
                        // running.
                        activeRun?.status == OfflineTtsDownloadRunStatus.RUNNING ||
                            activeRun?.status == OfflineTtsDownloadRunStatus.PENDING -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = null,
                            progress = activeRun?.overallProgressPercent(),
                            enabled = true
                        )

                        activeRun?.status == OfflineTtsDownloadRunStatus.FAILED ||
                            activeRun?.status == OfflineTtsDownloadRunStatus.INTERRUPTED -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = getActivity().getString(R.string.str_offline_tts_model_continue),
                            enabled = true
                        )

                        // Same id and version as the requested model means it is installed, so a
                        // plain header is shown and installed voices are listed below it.
                        pendingUpdate?.let { it.modelId == model.modelId && it.version == model.version } == true -> buildHeaderItem(
                            null,
                            true
                        )

                        // Some other model is pending, so this card is shown disabled with no
                        // action to avoid starting a second download.
                        pendingUpdate != null -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = null,
                            enabled = false
                        )

                        else -> buildCardItem(
                            languageVoices,
                            sizeLabel,
                            actionLabel = getActivity().getString(R.string.str_offline_tts_model_download),
                            enabled = true
                        )
                    }
                    voiceAdapter.offlineModelRow = modelRow
                    // Installed voices are listed only under the installed header; card layouts
                    // show previews, not selectable voices.
                    val installedVoices = if (modelRow.layout == VoiceAdapter.OfflineModelLayout.INSTALLED_HEADER) {
                        // A null language falls back to an empty code rather than skipping the
                        // lookup.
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

        // Recent and favorite tabs still receive the offline row states so their items can show
        // offline status; other tabs get none.
        voiceAdapter.offlineModelRow = null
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

    /**
     * Decides between the empty text and the list; exactly one of the two is visible.
     */
    private fun updateEmptyMessage() {
        val emptyMessageRes = when (contentTab) {
            VoiceAdapter.ContentTab.VOICE_LIST -> when {
                // Any voice in the adapter, online or offline, suppresses the message on the voice
                // list tab.
                voiceAdapter.allVoices().isNotEmpty() -> null
                voiceAdapter.hasAnyVoice() -> null
                // With TTS selected but nothing listed the message is specific to offline voices;
                // otherwise no TTS is available at all.
                getTtsViewModel()?.ttsSettingsState?.value?.isSelected == true -> R.string.str_no_offline_voices
                else -> R.string.str_no_tts_available
            }

            VoiceAdapter.ContentTab.RECENT -> if (voiceAdapter.recentVoices.isEmpty()) R.string.str_no_recent_voices else null
            VoiceAdapter.ContentTab.FAVORITE -> if (voiceAdapter.favoriteVoices.isEmpty()) R.string.str_no_favorite_voices else null
            VoiceAdapter.ContentTab.MULTI_ROLE,
            VoiceAdapter.ContentTab.CLONE -> null

        }
        // Without a binding the message is worked out but not applied.
        val emptyText = binding?.tvVoiceEmpty ?: return
        emptyText.visibility = if (emptyMessageRes != null) View.VISIBLE else View.GONE
        if (emptyMessageRes != null) {
            emptyText.setText(emptyMessageRes)
        }
        binding?.recyclerVoices?.visibility = if (emptyMessageRes != null) View.GONE else View.VISIBLE
    }

    private fun updateFilterLabels(selection: VoiceFilterSelection) {
        val currentBinding = binding ?: return
        currentBinding.tvGenderFilter.setText(
            when (selection.genders.singleOrNull()) {
                VoiceGenderFilter.MALE -> R.string.str_reader_male
                VoiceGenderFilter.FEMALE -> R.string.str_reader_female
                null -> if (selection.genders.isEmpty()) {
                    R.string.str_reader_gender
                } else {
                    R.string.str_reader_voice_filter_gender_both
                }
            }
        )
        currentBinding.tvTextureFilter.text =
            buildFilterTitle(R.string.str_reader_voice_texture, selection.textureTagIds.size)
        currentBinding.tvSceneFilter.text = buildFilterTitle(R.string.str_reader_scene, selection.sceneTagIds.size)
        currentBinding.layoutFilter.contentDescription = buildFilterSummary(selection)
    }

    /**
     * Scrolls back to the top so the new tab does not open at the previous tab's offset.
     */
    private fun setContentTab(contentTab: VoiceAdapter.ContentTab) {
        this.contentTab = contentTab
        voiceAdapter.setContentTab(contentTab)
        binding?.recyclerVoices?.scrollToPosition(0)
        refreshContentViews()
    }

    /**
     * Removes the accessibility-focus action from the node so the view is not offered as a focus
     * target by the accessibility service.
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
     * Background, text color and selected state are set together so the look and the reported
     * state stay in step; a null view is ignored.
     */
    private fun styleFilterButton(textView: TextView?, selected: Boolean) {
        textView ?: return
        textView.background = if (selected) {
            AppCompatResources.getDrawable(getActivity(), com.solviria.app.reader.R.drawable.bg_dialog_filter_btn_sel)
        } else {
            AppCompatResources.getDrawable(getActivity(), com.solviria.app.reader.R.drawable.bg_dialog_filter_btn)
        }
        textView.setTextColor(
            if (selected) {
                AppCompatResources.getColorStateList(
                    getActivity(),
                    com.solviria.app.reader.R.color.reader_text_color_dialog_btn_sel
                )
            } else {
                AppCompatResources.getColorStateList(getActivity(), com.solviria.app.reader.R.color.reader_color_text_1)
            }
        )
        textView.isSelected = selected
    }
}
