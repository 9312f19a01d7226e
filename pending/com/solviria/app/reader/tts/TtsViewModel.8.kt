package com.solviria.app.reader.tts

import android.speech.tts.Voice
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.resolveSsmlFallbackModelNumber
import com.solviria.app.reader.tts.chunk.ChunkFeedCondition
import com.solviria.app.reader.tts.chunk.ChunkTtsController
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.solviria.app.reader.tts.native.NativeTtsBook
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.offline.OfflineTtsServices
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import app.tts.filter.VoiceFilterSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import logging.AppLogger
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import progress.ReadingProgress
import java.util.Locale
import java.util.concurrent.CancellationException

@OptIn(ExperimentalReadiumApi::class)
class TtsViewModel : TtsNavigator.Listener, TtsMenuStateListener {

    private val scope: CoroutineScope
    private val publication: Publication
    private val bookId: String

    private val navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>
    private val remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsError, AndroidTtsEngine.Voice>
    private val offlineNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, OfflineTtsException, AndroidTtsEngine.Voice>?
    private val mediaService: MediaServiceFacade
    private val loadingFlow: StateFlow<Boolean>
    private val locatorFlow: StateFlow<Locator>
    private val progressFlow: StateFlow<ReadingProgress>
    private val bookId2: String
    private val bookFilePath: String
    private val isMultiRoleAvailable: Boolean
    private val isAudioBookMode: Boolean
    private val languageFlow: StateFlow<ReaderLanguageResolver.ResolvedLanguage>
    private val lazyVoiceCatalog: Lazy<TtsLoopPlaybackBoundsResolver>
    private val offlineDownloadFlow: StateFlow<OfflineModelDownloadDTO>
    private val offlineVoices: StateFlow<List<VoiceItem.OfflineVoiceItem>>
    private val offlineEnabled: StateFlow<Boolean>
    private var loadJob: Job? = null
    private var active = false
    private val selectionState: MutableStateFlow<VoiceFilterSelection>
    private val chunkEventFlow: StateFlow<VoiceFilterSelection>
    private val cloneVoicesFlow: StateFlow<List<VoiceItem.CloneVoiceItem>>
    private val multiRoleVoicesState: MutableStateFlow<List<VoiceItem>>
    private val selectedVoiceFlow: StateFlow<VoiceItem?>
    private val multiRolePlanFlow: StateFlow<MultiRoleVoicePlanSummary?>
    private val selectedVoiceState: MutableStateFlow<Voice?>
    private val activeAvatarIdState: MutableStateFlow<String?>
    private val animationStartedState: MutableStateFlow<Boolean>
    private val speechRateState: MutableStateFlow<Float>
    private val eventChannel: Channel<Event>
    private val chunkPlaybackController: ChunkTtsController by lazy {
        ChunkTtsController(
            BaseApp.instance,
            publication,
            bookId,
            mediaService,
            bookId2,
            { selectedVoiceFlow.value },
            { chunkFeedMode() },
            { multiRolePlanFlow.value?.resolveSsmlFallbackModelNumber() },
            ChunkFeedCondition { isChunkPlaybackEnabled() },
            { currentSpeechRate() },
            { locator -> onChunkLocatorChanged(locator) },
            ::onChunkPlaybackStarted,
            { state -> onChunkPlaybackStateChanged(state) },
            ::onChunkPlaybackFailed,
            { onChunkPlaybackEnded() },
            { chunkTargetChapter() },
            { loopPlaybackBounds() },
            ::onChunkSegmentStarted,
            ::onChunkSegmentFinished,
            ::awaitChunkPlaybackResume,
        )
    }
    private val availableFlow: StateFlow<Boolean>
    private val currentLocatorState: StateFlow<Locator?>
    private val preparedLocator: MutableStateFlow<Locator?>
    private val locatorFlow2: MutableStateFlow<Locator?>
    private val playbackLocatorFlow: StateFlow<Locator?>

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    // Returns null when the selected offline voice can be played, otherwise the reason it cannot.
    private suspend fun checkOfflinePlayback(): OfflineTtsException? {
        // Multi-role plans are never played through the offline engine, so their availability
        // alone rules offline playback out, as does an unsupported device.
        if (isMultiRoleAvailable || !OfflineTtsDeviceCapability.isSupported(BaseApp.instance)) {
            return OfflineTtsException.Unavailable()
        }
        // The factory is nullable. Without it no offline navigator can be built, even when the
        // voice and model exist.
        if (offlineNavigatorFactory == null) {
            return OfflineTtsException.Unavailable()
        }
        // Any selection that is not an offline voice, including no selection at all, is reported
        // as not ready rather than unavailable.
        val item = selectedVoiceFlow.value as? VoiceItem.OfflineVoiceItem
            ?: return OfflineTtsException.VoiceNotReady()
        return try {
            // The coordinator has to finish before the catalog snapshot is read. Otherwise the
            // snapshot may not describe the installed model.
            OfflineTtsDownloadCoordinator.getInstance(BaseApp.instance).ensureReady()
            val repository = Reader.offlineTtsRepository ?: return OfflineTtsException.Unavailable()
            val model = repository.getCatalogSnapshot()?.model ?: return OfflineTtsException.Unavailable()
            // The selected voice must still be listed in the current model's catalog. A voice
            // dropped by a model update counts as not ready.
            if (model.voices.none { it.voiceId == item.offlineVoice.voiceId }) {
                return OfflineTtsException.VoiceNotReady()
            }
            val services = OfflineTtsServices.getInstance(BaseApp.instance)
            // A null result from preparing the model means the engine cannot load, which is
            // treated as unavailable, not as a voice problem.
            services.installationManager.prepareModel() ?: return OfflineTtsException.Unavailable()
            // Having the voice in the catalog is not enough. Its asset must also be present on the
            // device.
            services.voiceAssetStore.findVoiceAsset(item.offlineVoice.voiceId)
                ?: return OfflineTtsException.VoiceNotReady()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // This exact message is the only way an in-progress update is told apart from other
            // state errors. If the message text changes, those updates are reported as
            // Unavailable.
            if (e.message == "Offline model update is in progress") {
                OfflineTtsException.UpdateInProgress(e)
            } else {
                OfflineTtsException.Unavailable(e)
            }
        } catch (e: Exception) {
            // Only the class name is logged in the message. The exception itself is passed
            // alongside for the stack trace.
            AppLogger.error("TtsViewModel", "Offline playback readiness check failed: " + e.javaClass.simpleName, e)
            OfflineTtsException.Unavailable(e)
        }
    }

    // Ranks of the commonly supported languages, without the given one.
    private fun otherLanguagePriorities(firstLanguage: String): Map<String, Int> {
        // A lower number means a higher rank. Removing the given language leaves gaps, so for "zh"
        // the result starts at "en" to 1 and then "hi" to 3.
        return mapOf(
            "en" to 1,
            "zh" to 2,
            "hi" to 3,
            "es" to 4,
            "ar" to 5,
            "fr" to 6,
            "pt" to 7,
            "ru" to 8,
            "ja" to 9,
            "de" to 10,
            "ko" to 11,
            "it" to 12,
        ).filter { it.key != firstLanguage }
    }

    private fun setMultiRolePreviewLoading(planId: String) {
        AppLogger.debug("TtsViewModel", "setMultiRolePreviewLoading planId=$planId")
        // The plan id stands in for the avatar id while the preview loads, which marks this plan
        // as the active one.
        activeAvatarIdState.value = planId
        animationStartedState.value = true
        // A speech rate of 0 marks the preview as loading rather than playing at a real rate.
        speechRateState.value = 0f
    }

    private fun chunkFeedMode(): ChunkFeedMode {
        // Whether SSML is supported is checked each time the controller asks, so a plan change
        // takes effect on the next chunk feed.
        return if (supportsSsmlFeed()) ChunkFeedMode.SSML else ChunkFeedMode.PLAIN
    }

    private fun nativeStartIndex(): Int? {
        // A start index exists only in audiobook mode. In all other modes this is null.
        return if (isAudioBookMode) NativeTtsBook.resolve(publication).startIndex else null
    }

    private val loopPlaybackBoundsResolver: TtsLoopPlaybackBoundsResolver
        get() = lazyVoiceCatalog.value

    private fun normalizeLocale(locale: Locale): Locale {
        return ReaderLanguageResolver.normalize(locale)
    }

    private fun observeContentLanguage() {
        // This collection keeps running until the scope is cancelled.
        scope.launch {
            languageFlow
                .map { contentLanguageOf(it) }
                .distinctUntilChanged()
                .collect { onContentLanguageChanged(it) }
        }
    }

    // True while the observed plan does not yet reflect the pending selection change.
    private fun isPendingSyncUnresolved(pendingSync: PendingSync?, observedPlan: MultiRoleVoicePlanSummary?): Boolean {
        if (pendingSync == null) {
            return false
        }
        return when (pendingSync) {
            // A pending clear is resolved only once no plan is observed.
            PendingSync.Clear -> observedPlan != null
            is PendingSync.Select -> !(
                observedPlan != null &&
                    observedPlan.planType == pendingSync.planType &&
                    observedPlan.planId == pendingSync.planId
                )
        }
    }
}
