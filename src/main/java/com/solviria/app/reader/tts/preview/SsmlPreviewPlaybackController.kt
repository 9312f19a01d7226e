/*
 * Plays a short multi-voice preview by turning up to two script lines into SSML and sending it as
 * one batch through the shared chunk session proxy, reporting start, progress, completion and
 * errors to a PreviewListener. Each play run gets a fresh nonzero token from an atomic counter.
 * Every session callback, the timeout coroutine and the finish and fail paths compare against the
 * current token, so events from a stopped or replaced run are dropped. Stopping sets the token to
 * zero, detaches and stops the proxy only when this controller started it, and restores the play
 * speed that configureSynthesis saved before forcing 1.0. A Reader timer, whose callback stops the
 * preview, is created once per controller and cancelled by release.
 */
package com.solviria.app.reader.tts.preview

import android.content.Context
import app.log.ReaderLogger
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.chunk.ChunkInput
import com.zenvivo.customSynthesize.library.chunk.ChunkMeta
import com.zenvivo.customSynthesize.library.chunk.InputMode
import com.zenvivo.customSynthesize.library.chunk.TextSource
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.multirole.model.MultiRolePreviewScript
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.reader.tts.TtsSdkConfigurator
import callback.ChunkSessionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * 多人朗读试听播放器
 */
class SsmlPreviewPlaybackController(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) {

    /**
     * Source of run tokens, advanced on each play and each stop; because it only grows, a new run
     * never gets a value that an older run's callbacks or timeout job might still hold.
     */
    private val tokenCounter = AtomicLong(0L)

    private var listener: PreviewListener? = null
    /**
     * Handle from Reader.startTimer, created lazily by ensureSessionHandle and kept across runs
     * until release cancels it.
     */
    private var sessionHandle: Int? = null

    /**
     * Token of the active run, or 0 when idle; isCurrentToken never treats 0 as current.
     */
    private var token: Long = 0L
    /**
     * Fraction from 0 to 1 last reported to the listener; reset to 0 after a stop, a completion or
     * a failure.
     */
    private var progress: Float = 0f
    /**
     * Character count of the joined plain text, at least 1, used as the divisor for progress.
     */
    private var textLength: Int = 0
    /**
     * Set by onSpeakStart; once true, the timeout job returns without failing the run.
     */
    private var started: Boolean = false
    /**
     * Set by every stop and cleared by play; it suppresses onSpeakPause updates and makes a
     * pending timeout job return early.
     */
    private var stopRequested: Boolean = false
    /**
     * Mapped play speed read before the preview forces 1.0; null when there is nothing to restore.
     */
    private var snapshotSpeed: Float? = null
    /**
     * True only once play reaches session setup, so stopSsmlPreview detaches and stops the shared
     * proxy and ends chunk playback only for a session this controller started.
     */
    private var ownsSession: Boolean = false

    /**
     * Pending timeout coroutine, cancelled when playback starts or the run stops.
     */
    private var timeoutJob: Job? = null

    /**
     * Installed on the proxy in play. Each handler reads token first and drops the event unless it
     * belongs to the running preview.
     */
    private val callback = object : ChunkSessionCallback {
        override fun onSpeakStart(utteranceId: String?) {
            val currentToken = token
            if (!isCurrentToken(currentToken)) return

            ReaderLogger.debug(
                "SsmlPreviewPlaybackCtrl",
                "onSpeakStart token=$currentToken, utteranceId=$utteranceId"
            )
            // Playback has begun, so the start timeout is cancelled; the started flag also stops a
            // timeout job that has already woken from failing the run.
            started = true
            timeoutJob?.cancel()
            timeoutJob = null
            listener?.onPlaybackStarted()
            listener?.onPlaybackUpdate(true, progress)
        }

        override fun onChunkTokenReceived(event: ChunkMeta) {
            val currentToken = token
            if (!isCurrentToken(currentToken)) return

            // Progress is the chunk end index over the plain text length, clamped; endIndex 30
            // with textLength 120 gives 0.25, and an index past the end still gives 1.
            val newProgress = (event.endIndex.toFloat() / textLength).coerceIn(0f, 1f)
            progress = newProgress
            listener?.onPlaybackUpdate(true, newProgress)
        }

        override fun onSpeakResume() {
            val currentToken = token
            if (!isCurrentToken(currentToken)) return
            listener?.onPlaybackUpdate(true, progress)
        }

        override fun onSpeakPause() {
            // A stop raises this flag before it clears the token, so pause events that arrive in
            // between send no paused update.
            if (stopRequested) return
            val currentToken = token
            if (!isCurrentToken(currentToken)) return
            listener?.onPlaybackUpdate(false, progress)
        }

        override fun onSpeakStop() {
            val currentToken = token
            if (!isCurrentToken(currentToken)) return
            listener?.onPlaybackUpdate(false, progress)
        }

        override fun onChunkAudioFileReady(filePath: String?) {
            // 试听无需处理文件就绪事件
        }

        override fun onSpeakError(code: Int, msg: String?, processingUtterance: Utterance?) {
            val currentToken = token
            if (!isCurrentToken(currentToken)) return
            // Falls back to a message carrying the numeric code when the SDK supplies none.
            failPreview(currentToken, msg ?: "ssml preview error code=$code")
        }

        override fun onSpeakFinish() {
            val currentToken = token
            if (!isCurrentToken(currentToken)) return
            ReaderLogger.debug("SsmlPreviewPlaybackCtrl", "onSpeakFinish token=$currentToken")
            completePreview(currentToken)
        }

        override fun onChunkTransportReady(chunkId: String) {
            // There is no token check here, so a transport-ready event from a stale run is also
            // reported to the endpoint helper.
            ReaderTtsEndpointHelper.markProbeSucceeded()
        }

        override fun onChunkCycleFailed(
            failureId: Long,
            chunkId: String,
            code: Int,
            message: String
        ) {
            val currentToken = token
            // A stale run gets no retry: its failed cycle is aborted at once.
            if (!isCurrentToken(currentToken)) {
                ChunkSessionProxy.abortExternal(failureId)
                return
            }
            ReaderLogger.warn(
                "SsmlPreviewPlaybackCtrl",
                "preview cycle failed failureId=$failureId, chunkId=$chunkId, code=$code"
            )
            // When reportFailure returns no endpoint, the cycle is aborted. Otherwise the SDK is
            // pointed at the returned endpoint and the cycle is retried, and a refused retry is
            // aborted as well.
            val endpoint = ReaderTtsEndpointHelper.reportFailure(code, message)
            if (endpoint == null) {
                ChunkSessionProxy.abortExternal(failureId)
                return
            }
            TtsSdkConfigurator.updateEndpoint(endpoint)
            if (!ChunkSessionProxy.retryExternal(failureId)) {
                ChunkSessionProxy.abortExternal(failureId)
            }
        }

        override fun onChunkFailed(
            chunkId: String,
            code: Int,
            msg: String
        ) {
            val currentToken = token
            if (!isCurrentToken(currentToken)) return
            // A blank chunk message is replaced, so the listener always gets a non-empty error
            // text that includes the code.
            failPreview(currentToken, msg.ifBlank { "ssml preview chunk failed code=$code" })
        }
    }

    fun setListener(listener: PreviewListener?) {
        this.listener = listener
        ReaderLogger.debug(
            "SsmlPreviewPlaybackCtrl",
            "setListener listener=${listener != null}"
        )
    }

    fun stopPreview() {
        // Playback counts as in progress while a run is active, once the first callback arrived or
        // any progress was reported, so a "stopped" update goes out only when the listener may be
        // showing a playing state.
        val previousPlaying = progress > 0f || started || token != 0L
        ReaderLogger.debug(
            "SsmlPreviewPlaybackCtrl",
            "stop ssml preview previousPlaying=$previousPlaying, progress=$progress, started=$started, ownsPreviewSession=$ownsSession"
        )
        stopSsmlPreview()
        if (previousPlaying) {
            listener?.onPlaybackUpdate(false, progress)
        }
        // Reset only after the update, so the stopped update still carries the last position.
        progress = 0f
    }

    /**
     * 开始多人朗读试听
     *
     * 只使用前 [MULTI_ROLE_SCRIPT_LIST_MAX] 条有效台词，合成 SSML 格式播放
     */
    fun play(request: PreviewRequest): Boolean {
        // Non-SSML requests are rejected without touching state or the listener.
        val ssmlRequest = request as? PreviewRequest.Ssml ?: return false
        ReaderLogger.info(
            "SsmlPreviewPlaybackCtrl",
            "play ssml preview begin scripts=${ssmlRequest.previewScripts.size}, language=${ssmlRequest.language}, timeoutMs=${ssmlRequest.timeoutMs}"
        )

        // Lines lacking a voice engine or text are dropped before the limit is applied, so blank
        // entries do not use up one of the two slots.
        val uiScripts = ssmlRequest.previewScripts
            .filter { !it.voiceEngine.isNullOrBlank() && it.text.isNotBlank() }
            .take(MULTI_ROLE_SCRIPT_LIST_MAX)

        if (uiScripts.isEmpty()) {
            ReaderLogger.warn("SsmlPreviewPlaybackCtrl", "play ssml preview aborted: scripts empty after filter")
            listener?.onPlaybackError("preview scripts are empty")
            return false
        }

        // The untrimmed lines are joined with no separator. This text feeds the chunk input and
        // the progress divisor, while ssmlText carries the voices.
        val plainText = uiScripts.joinToString(separator = "") { it.text }
        val ssmlText = buildSsmlScript(uiScripts)
        if (plainText.isBlank() || ssmlText.isBlank()) {
            ReaderLogger.warn("SsmlPreviewPlaybackCtrl", "play ssml preview aborted: plainText or ssml is blank")
            listener?.onPlaybackError("ssml preview content is empty")
            return false
        }

        // Any earlier run is stopped first. This shuts down its session, restores its saved speed
        // and invalidates its token before the new token is issued.
        stopPreview()
        val currentToken = tokenCounter.incrementAndGet()
        token = currentToken
        started = false
        stopRequested = false
        progress = 0f
        // coerceAtLeast(1) keeps the progress division in onChunkTokenReceived from dividing by
        // zero.
        textLength = plainText.length.coerceAtLeast(1)
        ReaderLogger.debug(
            "SsmlPreviewPlaybackCtrl",
            "play ssml preview prepared token=$currentToken, textLength=$textLength, modelNumber=${ssmlRequest.modelNumber}"
        )
        // The listener shows a playing state at 0 right away, before the SDK reports onSpeakStart.
        listener?.onPlaybackUpdate(true, 0f)

        // Any exception from setup or submission is turned into failPreview for this token, and
        // the return inside the inline onFailure leaves play with false.
        runCatching {
            ensureSessionHandle()
            configureSynthesis(
                language = ssmlRequest.language,
                modelNumber = ssmlRequest.modelNumber
            )

            // Set before start, so a throw from start or anything after it still lets the failure
            // path stop the proxy and end chunk playback.
            ownsSession = true
            // The callback is attached before start, and stopSsmlPreview detaches it again before
            // stopping the proxy.
            ChunkSessionProxy.setListener(callback)
            ChunkSessionProxy.start(context, TtsSdkConfigurator.createDefaultVoiceBean())
            // The timeout is armed before input is submitted. It fails the run only if
            // onSpeakStart has not arrived when it wakes.
            startTimeoutWatch(
                token = currentToken,
                timeoutMs = ssmlRequest.timeoutMs
            )
            val previewChunk = ChunkInput(
                "preview-${UUID.randomUUID()}",
                plainText,
            )
            val batch = TextSource(
                "preview-batch-${UUID.randomUUID()}",
                listOf(previewChunk),
                plainText,
                ssmlText,
                emptyMap(),
                InputMode.SSML,
            )
            // The whole preview is a single batch, so input is ended right after it is queued.
            ChunkSessionProxy.speakBatch(batch, true, true)
            ChunkSessionProxy.endInput()
            ReaderLogger.debug("SsmlPreviewPlaybackCtrl", "play ssml preview submitted and input ended batchId=${batch.id}")
        }.onFailure { exception ->
            ReaderLogger.error("SsmlPreviewPlaybackCtrl", "play ssml preview failed", exception)
            failPreview(currentToken, exception.message ?: "ssml preview failed")
            return false
        }

        return true
    }

    fun release() {
        ReaderLogger.info("SsmlPreviewPlaybackCtrl", "release ssml preview controller")
        // Stops any active run first, which also restores the saved speed, then cancels the timer
        // and drops the listener; a later play creates a new timer.
        stopPreview()
        Reader.cancelTimer(sessionHandle)
        sessionHandle = null
        listener = null
    }

    private fun stopSsmlPreview() {
        // The flag is raised and token set to 0, so later callbacks, a pending timeout and the
        // finish or fail paths all ignore the old run.
        stopRequested = true
        tokenCounter.incrementAndGet()
        timeoutJob?.cancel()
        timeoutJob = null
        started = false
        token = 0L
        // Only the owner detaches the callback and stops the proxy. endChunkPlayback pairs with
        // the beginChunkPlayback in configureSynthesis.
        if (ownsSession) {
            runCatching {
                ChunkSessionProxy.setListener(null)
                ChunkSessionProxy.stop()
            }.onFailure { exception ->
                ReaderLogger.warn("SsmlPreviewPlaybackCtrl", "stop ssml preview failed: ${exception.message}")
            }
            ownsSession = false
            ReaderTtsEndpointHelper.endChunkPlayback()
        } else {
            ReaderLogger.debug(
                "SsmlPreviewPlaybackCtrl",
                "stop ssml preview skipped: controller does not own session"
            )
        }
        // The speed is restored whether or not the session was owned, so a speed saved before a
        // setup failure is still put back.
        restorePlaySpeedIfNeeded()
    }

    private fun startTimeoutWatch(token: Long, timeoutMs: Long) {
        timeoutJob?.cancel()
        timeoutJob = coroutineScope.launch {
            // Waits at least one second: a timeoutMs of 300 still waits 1000 ms, though the log
            // line reports the requested 300.
            delay(timeoutMs.coerceAtLeast(PREVIEW_TIMEOUT_MS_MIN))
            // The captured token is compared with the current one, so a job from a replaced run, a
            // stopped run or a run that has started does nothing.
            if (token != this@SsmlPreviewPlaybackController.token || stopRequested || started) return@launch
            ReaderLogger.warn(
                "SsmlPreviewPlaybackCtrl",
                "ssml preview timeout: ${timeoutMs}ms"
            )
            failPreview(token, "ssml preview timeout")
        }
    }

    private fun completePreview(token: Long) {
        if (!isCurrentToken(token)) return
        // The listener gets a stopped update at 1 and then completion, and progress drops back to
        // 0 afterward.
        progress = 1f
        stopSsmlPreview()
        listener?.onPlaybackUpdate(false, 1f)
        listener?.onPlaybackCompleted()
        progress = 0f
    }

    private fun failPreview(token: Long, message: String) {
        // A late error or timeout from a run that is no longer current is ignored, so it cannot
        // stop a newer preview.
        if (!isCurrentToken(token)) return
        ReaderLogger.warn(
            "SsmlPreviewPlaybackCtrl",
            "notifyError token=$token, message=$message"
        )
        stopSsmlPreview()
        // The session is already shut down when the listener hears the error, followed by a
        // stopped update at 0.
        listener?.onPlaybackError(message)
        listener?.onPlaybackUpdate(false, 0f)
        progress = 0f
    }

    /**
     * Zero marks the idle state, so a 0 token never matches, even while token itself is 0.
     */
    private fun isCurrentToken(token: Long): Boolean = token != 0L && token == this.token

    /**
     * 多人朗读合入 SSML 文本，格式为 `<speak><voice name="engine">文本</voice></speak>`。
     */
    private fun buildSsmlScript(scripts: List<MultiRolePreviewScript>): String {
        // Whitespace is trimmed, lines that become blank are skipped, and engine and text are
        // escaped. Engine a with text "Hi & bye" produces <speak><voice name="a">Hi &amp;
        // bye</voice></speak>.
        val voiceTags = buildString {
            scripts.forEach { script ->
                val engine = script.voiceEngine?.trim().orEmpty()
                val text = script.text.trim()
                if (engine.isBlank() || text.isBlank()) return@forEach
                val escapedEngine = engine.escapeXml()
                append("<voice name=\"")
                append(escapedEngine)
                append("\">")
                append(text.escapeXml())
                append("</voice>")
            }
        }
        // When no line is usable the result is an empty string, which play reports as an error.
        return if (voiceTags.isBlank()) "" else "<speak>$voiceTags</speak>"
    }

    private fun configureSynthesis(language: String, modelNumber: String) {
        // Chunk playback is begun here, before initialization; stopSsmlPreview ends it when
        // ownsSession is true.
        ReaderTtsEndpointHelper.beginChunkPlayback()
        val speakerEngine = if (Reader.useExoPlayer()) {
            SpeakerEngine.EXO_PLAYER
        } else {
            SpeakerEngine.MEDIA_PLAYER
        }
        // The current speed is saved before the preview forces 1.0. Because play first stops any
        // earlier run, which restores that run's snapshot, this reads the speed from outside a
        // preview rather than an earlier preview's 1.0.
        snapshotSpeed = TtsSdkConfigurator.readMappedPlaySpeed()
        TtsSdkConfigurator.initialize(
            context = context,
            userId = Reader.userId,
            deviceId = Reader.deviceId,
            hostProvider = ReaderTtsEndpointHelper::currentHost,
            portProvider = ReaderTtsEndpointHelper::currentPort,
            speakerEngine = speakerEngine,
            forceNonStreamMode = 0,
            ownerTag = "SsmlPreviewPlaybackCtrl",
            sdkLogPrefix = "PREVIEW:",
        )
        TtsSdkConfigurator.updateLanguageAndVoice(
            language = language,
            modelNumber = modelNumber,
        )
        TtsSdkConfigurator.updateMappedPlaySpeed(1.0f)
        ReaderLogger.debug(
            "SsmlPreviewPlaybackCtrl",
            "configureSynthesis language=${language}, modelNumber=${modelNumber}, speakerEngine=$speakerEngine, previewEndpointHost=${ReaderTtsEndpointHelper.currentHost()}, previewEndpointPort=${ReaderTtsEndpointHelper.currentPort()}, previewMappedSpeed=1.0, snapshotMappedSpeed=$snapshotSpeed"
        )
    }

    private fun restorePlaySpeedIfNeeded() {
        // Clearing the snapshot makes the restore happen once per run, so repeated stops do not
        // apply it again.
        val restoreValue = snapshotSpeed ?: return
        snapshotSpeed = null
        TtsSdkConfigurator.updateMappedPlaySpeed(restoreValue)
        ReaderLogger.debug(
            "SsmlPreviewPlaybackCtrl",
            "restorePlaySpeedIfNeeded restoredMappedSpeed=$restoreValue"
        )
    }

    private fun ensureSessionHandle() {
        // Created once and reused by later plays; the timer's callback runs stopPreview.
        if (sessionHandle != null) return
        sessionHandle = Reader.startTimer { stopPreview() }
    }

    private fun String.escapeXml(): String {
        // The ampersand is replaced first so entities added by the later replacements are not
        // escaped again; "<" becomes "&lt;", not "&amp;lt;".
        return replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    companion object {
        /** 试听最多使用的台词条数。 */
        private const val MULTI_ROLE_SCRIPT_LIST_MAX = 2

        /** 试听超时的最小值（毫秒）。 */
        private const val PREVIEW_TIMEOUT_MS_MIN = 1_000L
    }
}
