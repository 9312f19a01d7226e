package com.solviria.app.reader.tts

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.local.PendingRecentVoice
import com.solviria.app.reader.data.model.network.request.VoicePreferenceItem
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.log.ReaderLogger
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator

class TtsViewModel(private val scope: CoroutineScope) : j_2.b_2, TtsMenuStateListener {
    companion object {

        private const val TAG = "TtsViewModel"
    }


    private var autoPlayPending = false
    private var loopRestarting = false
    private var activePlayback: TtsLoopPlaybackBounds? = null

    private val loopModeState = MutableStateFlow(TtsLoopPlaybackMode.OFF)
    private val chapterLocatorFlow: StateFlow<Locator?> = MutableStateFlow(null)
    private val offlineDownloadState = MutableStateFlow<OfflineModelDownloadDTO?>(null)

    private val activeTaskId = MutableStateFlow<String?>(null)
    private val taskRunning = MutableStateFlow(false)
    private val taskProgress = MutableStateFlow(0f)
    private val secondaryTaskId = MutableStateFlow<String?>(null)
    private val secondaryTaskRunning = MutableStateFlow(false)
    private val secondaryTaskProgress = MutableStateFlow(0f)

    /**
     * Only remote and clone voices are reported; other voice types return without saving anything.
     */
    private suspend fun reportRecentVoice(voiceItem: VoiceItem.BaseVoiceItem, addedAt: Long) {
        val voiceType = when (voiceItem) {
            is VoiceItem.RemoteVoiceItem -> VoicePreferenceType.PUBLIC
            is VoiceItem.CloneVoiceItem -> VoicePreferenceType.CLONE
            else -> return
        }
        val businessVoiceId = voiceItem.businessVoiceId
        if (businessVoiceId.isBlank()) {
            ReaderLogger.warn(TAG, "report recent voice skipped: business voice id is blank")
            return
        }
        val dependencies = Reader.getDependencies()
        val readingIntervalRepository = dependencies?.getReadingIntervalRepository()
        // Without dependencies or a member login the voice is queued locally instead of sent.
        if (dependencies == null || readingIntervalRepository == null || !readingIntervalRepository.isMemberLogin()) {
            ReaderPreference.saveRecentVoice(
                PendingRecentVoice(
                    voiceId = businessVoiceId,
                    type = voiceType,
                    addedAt = addedAt
                )
            )
            return
        }

        val result = ReaderRepository.reportRecentVoice(
            VoicePreferenceRequest(
                recentVoices = listOf(
                    VoicePreferenceItem(
                        voiceId = businessVoiceId,
                        type = voiceType,
                        timestamp = addedAt
                    )
                )
            )
        )
        if (result !is Result.Success<*>) {
            ReaderLogger.warn(TAG, "report recent voice failed: $result")
            return
        }
        // Marked as reported only after a successful response, so failed reports are not marked.
        ReaderPreference.markRecentVoiceReported(businessVoiceId, voiceType)
    }

    data class MultiRoleEnableContext(
            val language: String,
            val position: String
    )

    /**
     * Lookup order is exact voiceId, then a local voice whose name equals voiceId, then a local
     * voice whose name prefixes voiceId before "|"; the first match wins.
     */
    private suspend fun findVoiceByIdWithLegacyLocalFallback(
        voiceItems: List<VoiceItem>,
        voiceId: String,
        source: String
    ): VoiceItem.BaseVoiceItem? {
        // 先尝试精确 voiceId 匹配
        voiceItems.filterIsInstance<VoiceItem.BaseVoiceItem>()
            .firstOrNull { it.voiceId == voiceId }
            ?.let { item ->
                if (item !is VoiceItem.OfflineVoiceItem) return item
                // A saved offline voice is only restored when its model is ready for the current
                // download state; otherwise null is returned without trying the legacy fallbacks
                // below.
                val ready = OfflineTtsDownloadCoordinator.getInstance(BaseApp.getInstance())
                    .isVoiceReadyForRestoration(offlineDownloadState.value, item.offlineVoice.voiceId)
                if (!ready) {
                    ReaderLogger.warn(
                        TAG,
                        "Skip unavailable saved offline voice: source=$source, voiceId=$voiceId"
                    )
                    return null
                }
                return item
            }

        // 回退：旧数据保存的是 localVoice.name
        voiceItems.filterIsInstance<VoiceItem.LocalVoiceItem>()
            .firstOrNull { it.localVoice.name == voiceId }
            ?.let { item ->
                ReaderLogger.warn(
                    TAG,
                    "currentSelectedVoiceChange $source restored legacy local voice name=$voiceId"
                )
                return item
            }

        // 再回退：voiceId 以 "本地声音 name|" 开头时降级到该本地声音
        voiceItems.filterIsInstance<VoiceItem.LocalVoiceItem>()
            .firstOrNull { item ->
                voiceId.startsWith("${item.localVoice.name}|")
            }
            ?.let { item ->
                ReaderLogger.warn(
                    TAG,
                    "currentSelectedVoiceChange $source downgraded unavailable local voice id=$voiceId to name=${item.localVoice.name}"
                )
                return item
            }

        return null
    }

    /**
     * Any task id, running flag or progress above zero on either slot counts as in progress, so a
     * finished task must reset all three to read as idle.
     */
    private fun hasTaskInProgress(): Boolean {
        return activeTaskId.value != null || taskRunning.value || taskProgress.value > 0f ||
            secondaryTaskId.value != null || secondaryTaskRunning.value || secondaryTaskProgress.value > 0f
    }

    /**
     * Returns true when loop mode owns this completion, false when normal end-of-playback handling
     * should run; false also when no loop playback is active or the mode is OFF.
     */
    private fun handleLoopPlaybackCompletion(reason: String): Boolean {
        // While a continuation or restart is in flight, the completion is reported as handled so
        // it is neither restarted nor passed on.
        if (autoPlayPending || loopRestarting) {
            return true
        }
        if (activePlayback == null) {
            return false
        }
        if (loopModeState.value == TtsLoopPlaybackMode.OFF) {
            return false
        }

        // Uses the navigator's current location first, then the chapter locator; with neither, the
        // loop restarts from its bounds instead of continuing.
        val currentLocator = getActiveNavigator()
            ?.location
            ?.value
            ?.b() ?: chapterLocatorFlow.value
            ?: return restartLoopPlayback(reason)

        // Set before launching so a completion callback arriving while the continuation is being
        // resolved returns true at the first check instead of starting a second continuation.
        autoPlayPending = true
        scope.launch {
            // A resolver failure is logged and becomes a null next locator, so the launched
            // coroutine ends playback instead of crashing.
            val nextLocator = runCatching {
                loopBoundsResolver.resolve(
                    mode = TtsLoopPlaybackMode.SENTENCE,
                    startLocator = currentLocator
                )?.endExclusiveLocator
            }.onFailure { error ->
                ReaderLogger.error(TAG, "resolve incomplete loop continuation failed", error)
            }.getOrNull()

            // 当前循环范围仍需继续时，跳到下一句；否则结束本次续播
            val bounds = activePlayback
            if (bounds != null && isFollowingLocatorOutOfBounds(bounds, nextLocator)) {
                ReaderLogger.debug(
                    TAG,
                    "continue incomplete loop playback reason=$reason, lastPlayed=${currentLocator.toJSON()}, next=${nextLocator?.toJSON()}"
                )
                // Reaching this branch means isFollowingLocatorOutOfBounds accepted nextLocator,
                // so it is treated as non-null here; a null would throw IllegalStateException.
                val locator = checkNotNull(nextLocator)
                // Skipping an already applied locator avoids re-seeking to the position the
                // navigator is on.
                if (!isLocatorApplied(locator)) {
                    applyLocator(locator, true)
                }
            } else {
                // Cleared only on the ending branch; on the continuing branch the flag stays set
                // after applyLocator.
                autoPlayPending = false
                isVoiceSupported(reason)
            }
        }
        return true
    }


}
