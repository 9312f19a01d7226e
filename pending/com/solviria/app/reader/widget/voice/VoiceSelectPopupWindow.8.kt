package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.lifecycleScope
import app.reader.databinding.VoiceFilterBinding
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineVoiceAssetStore
import com.solviria.app.reader.tts.offline.offlineTtsDataStore
import com.solviria.app.reader.tts.offline.trialAcknowledgedModelsKey
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.GroupHeaderDecoration
import com.solviria.app.reader.widget.NightModeListener
import com.solviria.app.resource.R
import com.skydoves.balloon.Balloon
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.json.JSONArray
import calvevia.PanelState
import app.image.source.ButtonState
import app.pelvebex.DialogSpec
import app.image.source.TextSpec
import app.image.source.TextStyle

/**
 * Popup for choosing the TTS voice: the saved multi-role plan, the language filter,
 * favourite voices, and the offline voice and model actions.
 */
@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow : BasePopupWindow, NightModeListener {
    private lateinit var activity: Activity
    private var binding: VoiceFilterBinding? = null
    private val coordinator by lazy { OfflineTtsDownloadCoordinator.getInstance(getHostActivity()) }
    private val offlineVoiceAssetStore by lazy { OfflineVoiceAssetStore(getHostActivity()) }
    private val readerViewModel: ReaderViewModel
    private val ttsViewModel: TtsViewModel? by lazy { readerViewModel.ttsViewModel }
    private var downloadedPlaybackIds: Set<String> = emptySet()
    private var favoriteVoiceIds: Set<String> = emptySet()
    private var downloadScope: LanguageFilterBottomSheet? = null
    private var tipBalloon: Balloon? = null
    private lateinit var voiceAdapter: VoiceAdapter
    private var dialogueConfigListener: MultiRoleDialogueConfigActivity.MultiRoleVoiceSelection? = null
    private var filterView: GroupHeaderDecoration? = null

    interface VoiceItemListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    private fun autoSelectSavedPlan(uiState: PanelState?) {
        val configListener = dialogueConfigListener ?: return
        if (uiState == null) return

        val plan = when (configListener.planType) {
            // A smart plan is taken only when its id matches the saved one, because the panel
            // holds a single smart plan at a time.
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.SMART -> uiState.smartPlan?.takeIf { plan -> plan.planId == configListener.planId }
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.CUSTOM -> uiState.customPlans.firstOrNull { plan -> plan.planId == configListener.planId }
            // These plan types carry no saved plan to restore, so nothing is auto-selected.
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.NONE,
            com.solviria.app.reader.data.multirole.model.MultiRolePlanType.ROLES -> null
        }
        // The panel state may not yet hold the saved plan; the listener is kept so a later call
        // with a newer state can still select it.
        if (plan == null) {
            ReaderLogger.debug("VoiceSelectPopupWindow", "pending saved plan not ready in panel uiState yet: planType=${configListener.planType}, planId=${configListener.planId}")
            return
        }

        // Cleared before the event is sent so the saved plan is applied once; later panel states
        // do not select it again.
        dialogueConfigListener = null
        ReaderLogger.info("VoiceSelectPopupWindow", "auto select saved multirole plan: planType=${configListener.planType}, planId=${configListener.planId}")
        ttsViewModel?.handleVoicePanelEvent(CalveViaEvent.SelectPlan(configListener.planType, configListener.planId))
    }

    private fun applyLanguageFilter(locale: Locale?) {
        // The recommended section shows only when no language filter is set.
        voiceAdapter.setRecommendVisible(locale == null)
        // The language name is shown in its own language, for example German as "Deutsch".
        val language = locale?.getDisplayName(locale)
        binding?.btnLanguage?.apply {
            text = language ?: context.getString(R.string.str_reader_language)
            contentDescription = language?.let { context.getString(com.solviria.app.reader.R.string.str_a11y_voice_language_filter, it) }
                ?: context.getString(R.string.str_reader_language)
        }
        // Filter labels are refreshed only when a current selection exists.
        ttsViewModel?.currentSelection?.value?.let(::updateFilterLabels)
        updateVoiceList()
    }

    private fun updateVoiceFavorite(
        voiceItem: VoiceItem.BaseVoiceItem,
        isFavorite: Boolean
    ) {
        val voiceId = voiceItem.voiceId
        // Optimistic update: the set and the adapter change before the request returns, so the
        // star responds at once.
        favoriteVoiceIds =
            if (isFavorite) favoriteVoiceIds + voiceId else favoriteVoiceIds - voiceId
        voiceAdapter.updateFavorite(voiceItem, isFavorite)
        updateEmptyMessage()

        lifecycleScope.launch {
            when (val result = readerViewModel.setVoiceItemFavorite(voiceItem, isFavorite)) {
                is Result.Success -> if (isFavorite) {
                    ToastUtils.x(R.string.str_voice_favorite_success)
                }

                else -> {
                    // Rolls back only an offline voice, and only if the set still holds the
                    // optimistic state; if a later toggle already changed it, the rollback is
                    // skipped so the newer choice is not overwritten.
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
                    ToastUtils.x(R.string.str_request_failed_please_try_again)
                }
            }
        }
    }

    companion object {
        private fun matchesCurrentOfflineModel(
            popupWindow: VoiceSelectPopupWindow,
            dto: OfflineModelDownloadDTO,
        ): Boolean {
            val modelDownload = popupWindow.ttsViewModel
                ?.offlineModelDownload
                ?.value
            // All conditions must hold together; a closed popup or a changed model id or version
            // means the confirmed dialog belongs to a stale catalog.
            return popupWindow.isShowing &&
                popupWindow.checkOfflineAvailability() &&
                modelDownload?.modelId == dto.modelId &&
                modelDownload.version == dto.version
        }
    }

    private fun withOfflineTrialConsent(action: () -> Unit) {
        if (!checkOfflineAvailability()) return
        // Offline actions and previews are blocked while multi-role playback is available.
        if (ttsViewModel?.isMultiRoleAvailable() == true) {
            showOfflineTtsBlockedToast()
            return
        }
        val catalog = ttsViewModel?.offlineModelDownload?.value ?: return
        // The acknowledgement key is the model id and version as a JSON array, so a new version of
        // the same model asks for trial consent again.
        val identity = JSONArray(listOf(catalog.modelId, catalog.version)).toString()
        lifecycleScope.launch {
            try {
                val prefs = getHostActivity().offlineTtsDataStore.data.first()
                val acknowledged = prefs[trialAcknowledgedModelsKey].orEmpty()
                // Checked after the preferences read, so a catalog that stopped being ready during
                // the suspend does not run the action.
                if (!isOfflineModelDownloadReady(catalog)) return@launch
                // Only trial-tier devices need consent, and only once per model identity; other
                // tiers and acknowledged models run the action directly.
                if (OfflineTtsDeviceCapability.resolveTier(getHostActivity()) ==
                    OfflineTtsDeviceCapability.Tier.TRIAL &&
                    identity !in acknowledged
                ) {
                    val warning = TextStyle.default.copy(
                        text = TextSpec.FromResource(R.string.str_offline_tts_trial_warning),
                    )
                    readerViewModel.postDialogSpec(
                        DialogSpec.DialogUiState(
                            id = "offline_tts_trial_confirmation",
                            contentText = warning,
                            positiveButton = ButtonState.primary.copy(
                                text = TextSpec.FromResource(R.string.str_confirm),
                            ) {
                                lifecycleScope.launch {
                                    try {
                                        // The identity is appended inside edit so it is added to
                                        // the current stored value rather than to the snapshot
                                        // read above.
                                        getHostActivity().offlineTtsDataStore.edit { prefs ->
                                            prefs[trialAcknowledgedModelsKey] =
                                                prefs[trialAcknowledgedModelsKey].orEmpty() + identity
                                        }
                                        // The consent dialog can be confirmed after the popup
                                        // closed or after the catalog moved to another model or
                                        // version; the action runs only if the popup is still
                                        // showing, offline is still available, and the catalog
                                        // still matches this modelId and version.
                                        if (matchesCurrentOfflineModel(this@VoiceSelectPopupWindow, catalog)) {
                                            action()
                                        }
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        ReaderLogger.warn("VoiceSelectPopupWindow", "Offline trial consent save failed", error)
                                        ToastUtils.x(R.string.str_request_failed_please_try_again)
                                    }
                                }
                            },
                            negativeButton = ButtonState.negative.copy(
                                text = TextSpec.FromResource(R.string.str_cancel),
                            ) {},
                        )
                    )
                } else {
                    action()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ReaderLogger.warn("VoiceSelectPopupWindow", "Offline trial consent unavailable", error)
                ToastUtils.x(R.string.str_request_failed_please_try_again)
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
        if (ttsViewModel?.isMultiRoleAvailable() == true) {
            showOfflineTtsBlockedToast()
            return
        }
        // Remote https sources are passed unchanged; any other source is taken as a local file
        // path and turned into a file Uri.
        val uriString = if (source.startsWith("https://")) source else Uri.fromFile(File(source)).toString()
        ReaderLogger.info(
            "VoiceSelectPopupWindow",
            "Offline voice preview clicked: id=$voiceId, source=${if (source.startsWith("https://")) "remote" else "local"}"
        )
        ttsViewModel?.previewOfflineVoice(voiceId, uriString)
    }

}
