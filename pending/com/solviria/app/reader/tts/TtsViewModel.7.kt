package com.solviria.app.reader.tts

import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.preview.PreviewListener
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.w_2
import logging.Logger
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.l_2
import playerstate.PlayerState
import app.tts.filter.VoiceFilterSelection
import java.util.Locale

@OptIn(ExperimentalReadiumApi::class)
class TtsViewModel(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookId: String,
    private val mediaServiceFacade: MediaServiceFacade,
    private val withAudioPlayback: Boolean,
) : j_2.b_2, TtsMenuStateListener {

    private var playbackJob: Job? = null

    private var pendingLoopBoundary: Locator? = null

    private var resumingAfterLoopPolicyChange: Boolean = false

    private var loopPlaybackGeneration: Long = 0L

    private var restoreLoopModeJob: Job? = null

    private var pendingAudioQualityLocator: Locator? = null

    private var loopSeekHandled: Boolean = false

    private val pendingLoopSeekLocator = MutableStateFlow<Locator?>(null)

    private val loopPlaybackBoundsResolver by lazy {
        TtsLoopPlaybackBoundsResolver(
            publication,
            if (withAudioPlayback) {
                { currentLocator.value }
            } else {
                null
            }
        )
    }

    private val multiRoleVoicePanelUseCase by lazy {
        MultiRoleVoicePanelUseCase(
            scope,
            { Reader.multiRoleRepositoryProvider?.invoke() },
            { Reader.bookStateRepositoryProvider?.invoke() },
            { },
            { uploadPreparationUseCase() },
            { isPlaying() }
        )
    }

    data class MultiRoleEnableContext(val language: String, val position: String)

    private fun onPlayerStateChanged(state: PlayerState) {
        /**
         * A stop abandons any pending quality change, so it is not applied to a later session.
         */
        if (state == PlayerState.Stopped && pendingAudioQualityLocator != null) {
            pendingAudioQualityLocator = null
            PendingAudioQuality.clear()
        }
    }

    private fun bookLanguage(): l_2? = ReaderLanguageResolver.resolveLanguage(publication)

    private fun applyPendingAudioQuality(locator: Locator) {
        val pendingLocator = pendingAudioQualityLocator ?: return
        // Non-remote playback does not need a restart for the new quality, so the pending value is
        // simply dropped.
        if (!resolvePlaybackMode().isRemote()) {
            pendingAudioQualityLocator = null
            PendingAudioQuality.clear()
            Logger.d("TtsViewModel", "pending audio quality applied without restarting non-remote playback")
            return
        }
        // While the position still equals the one recorded with the pending quality, nothing is
        // restarted and the pending value is kept for a later locator.
        if (isSamePosition(locator, pendingLocator)) {
            return
        }
        // Reads the playing state before the restart, so playback resumes only if it was already
        // playing or buffering.
        val autoPlay = isPlaying() || isBuffering()
        pendingAudioQualityLocator = null
        PendingAudioQuality.clear()
        restartPlayback(locator, autoPlay)
    }

    private fun bookLocale(): Locale = ReaderLanguageResolver.resolveLocale(publication)

    private fun matchesFilter(voiceItem: VoiceItem.RemoteVoiceItem, selection: VoiceFilterSelection): Boolean {
        val remoteVoice = voiceItem.remoteVoice
        // Each empty filter category matches every voice. Within a category any one match is
        // enough, and all categories must match.
        val genderMatches = selection.genders.isEmpty() ||
            selection.genders.any { remoteVoice.gender.equals(it.serverValue, ignoreCase = true) }
        val textureMatches = selection.textureTagIds.isEmpty() ||
            remoteVoice.textureTags.any { selection.textureTagIds.contains(it.id) }
        val sceneMatches = selection.sceneTagIds.isEmpty() ||
            remoteVoice.sceneTags.any { selection.sceneTagIds.contains(it.id) }
        return genderMatches && textureMatches && sceneMatches
    }

    private fun restoreLoopPlaybackMode() {
        // Captures the generation when the load starts. A loop mode change made during the
        // suspending load bumps the counter, and this stale result is then dropped.
        val generation = loopPlaybackGeneration
        restoreLoopModeJob = scope.launch {
            val mode = mediaServiceFacade.loadLoopPlaybackMode(bookId)
            // A newer loop mode change happened while loading; keep that one.
            if (generation != loopPlaybackGeneration) {
                return@launch
            }
            loopPlaybackModeRestored = true
            loopPlaybackMode.value = mode
        }
    }

    private fun resumeAfterLoopPolicyChange(reason: String): Boolean {
        // If a resume is already in flight, this change is reported as handled and nothing more is
        // started. The flag is cleared only after the restart returns.
        if (resumingAfterLoopPolicyChange) {
            return true
        }
        val oldBoundary = pendingLoopBoundary ?: return false
        // The boundary is cleared before the coroutine starts, so a second call made while the job
        // is queued returns false instead of restarting again.
        pendingLoopBoundary = null
        resumingAfterLoopPolicyChange = true
        val resumeLocator = currentNavigator()?.location?.value?.b() ?: currentLocator.value
        Logger.d(
            "TtsViewModel",
            "resume after loop policy change reason=$reason, mode=${loopPlaybackMode.value}, oldBoundary=${oldBoundary.toJSON()}"
        )
        // Keeps the job that was running before this call, so the restart waits for it to finish
        // and two restarts never run at the same time.
        val previousJob = playbackJob
        scope.launch {
            previousJob?.join()
            // Prefers the navigator's live position, then the last known locator, and falls back
            // to the old loop boundary only when neither exists.
            restartPlayback(resumeLocator ?: oldBoundary, true)
            resumingAfterLoopPolicyChange = false
        }
        return true
    }

    private fun readerTtsSettings(): ReaderTtsSettings? =
        preferencesViewModel().settings.value as? ReaderTtsSettings

    private fun reusePlaybackSession(): Boolean {
        val navigator = currentNavigator()
        val hasSession = navigator != null
        val position = currentLocator.value
        Logger.d("TtsViewModel", "PLAY_REUSE session=$hasSession, position=${position?.toJSON()}")
        if (!hasSession) {
            return false
        }
        // An existing navigator is reused instead of building a new session. The foreground media
        // service is resumed alongside it.
        navigator?.e()
        mediaServiceFacade.resumeForeground()
        return true
    }

    private fun seekInCurrentSession(locator: Locator): Boolean {
        val navigator = currentNavigator() ?: return false
        // The target is published before the seek, with the handled flag reset. Every path that
        // does not accept the seek, whether it was rejected or threw, clears it again so no stale
        // target is left behind.
        pendingLoopSeekLocator.value = locator
        loopSeekHandled = false
        return runCatching {
            val accepted = seekToLoopBoundary(navigator, locator)
            Logger.d(
                "TtsViewModel",
                "loop seek accepted=$accepted, playWhenReady=${navigator.c().value.playWhenReady}"
            )
            if (!accepted) {
                pendingLoopSeekLocator.value = null
            }
            accepted
        }.onFailure {
            pendingLoopSeekLocator.value = null
            Logger.e("TtsViewModel", "loop seek in current session failed", it)
        }.getOrDefault(false)
    }

    private fun buildMultiRolePreviewListener(
        resumePlayback: Boolean,
        previewDone: w_2<Unit>,
        planId: String,
    ): PreviewListener = object : PreviewListener {
        override fun onPlaybackStateChanged(isPlaying: Boolean, progress: Float) {
            // Adopts the plan id on the first state callback, so progress is attributed to this
            // preview.
            if (multiRolePreviewPlanId.value != planId) {
                multiRolePreviewPlanId.value = planId
            }
            multiRolePreviewPlaying.value = isPlaying
            multiRolePreviewProgress.value = progress
        }

        override fun onPlaybackCompleted() {
            Logger.d("TtsViewModel", "multi-role preview completed planId=$planId")
            resetMultiRolePreview()
            completeMultiRolePreview(
                resumePlayback,
                previewDone,
                {
                    if (resumePlayback) {
                        // Playback is restarted only if it was running when the preview began.
                        startPlayback(autoPlay = true)
                    }
                }
            ) {
                playerState.value = if (navigator != null) PlayerState.Ready else PlayerState.Idle
            }
        }

        override fun onError(message: String) {
            Logger.w("TtsViewModel", "multi-role preview error: $message")
            // Errors end the preview through the same path as normal completion, so state is reset
            // and any resume still happens.
            onPlaybackCompleted()
        }
    }
}
