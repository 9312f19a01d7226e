/*
 * Turns windows of utterance units into SSML batches for chunked text-to-speech, and hands the
 * start over to a plain-text strategy when SSML cannot be produced. startFeed and feedBatch both
 * collect a window from the shared content session and feed state, then sendSsmlWindow finds the
 * first unit's character offset in the publication. It asks the multi-role repository for SSML
 * with bounded, timed retries and passes the resulting TextSource to ChunkSessionProxy, speaking
 * it on start and appending it on later feeds. A start failure returns false so the plain strategy
 * takes over, while a later failure is reported to the proxy as an input feed failure.
 */
package com.solviria.app.reader.tts.chunk.feed

import app.log.ReaderLogger
import com.zenvivo.customSynthesize.library.chunk.ChunkRequest
import com.zenvivo.customSynthesize.library.chunk.ChunkTextListener
import com.zenvivo.customSynthesize.library.chunk.InputMode
import com.zenvivo.customSynthesize.library.chunk.TextSource
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.chunk.ChunkContentSession
import com.solviria.app.reader.tts.chunk.ChunkTtsRuntimeConfig
import com.solviria.app.reader.utils.extensions.getCharacterOffset
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Publication
import java.util.UUID

/**
 * SSML 补料策略。
 * 负责 SSML 窗口产出；启动时无窗口或发送失败则回退到普通补料。
 */
internal class SsmlChunkTextFeedStrategy(
    private val publication: Publication,
    private val contentSession: ChunkContentSession,
    private val multiRoleRepository: MultiRoleRepository?,
    private val ssmlContext: SsmlContext,
    private val plainFallback: PlainChunkTextFeedStrategy,
    private val feedState: ChunkFeedState,
    private val loggerTag: String,
    private val runtimeConfig: ChunkTtsRuntimeConfig
) : ChunkFeedStrategy {

    override suspend fun startFeed(current: ExtractedUtterance): ChunkFeedStartResult {
        // An empty second argument means the window is built only from what the feed state and the
        // current utterance provide.
        val window = collectWindow(contentSession, feedState, 1000, 900, current, "")
        if (window.units.isEmpty()) {
            ReaderLogger.warn(loggerTag, "FEED_DECISION start ignored, reason=noSsmlWindow")
            return plainFallback.startFeed(current).copy()
        }
        // On success the SSML window already covers the upcoming text, so shouldFeedAfterStart is
        // false and no extra feed follows the start.
        return if (sendSsmlWindow(window, isStart = true, flushImmediately = false)) {
            ChunkFeedStartResult(shouldFeedAfterStart = false)
        } else {
            plainFallback.startFeed(current).copy()
        }
    }

    override suspend fun feedBatch(
        reason: String,
        initialText: String,
        initialUtterance: ExtractedUtterance?
    ): ChunkFeedStepResult {
        // Unlike startFeed, an empty window here gets no fallback; it just reports zero appended
        // units.
        val window = collectWindow(contentSession, feedState, 1000, 900, initialUtterance, initialText)
        if (window.units.isEmpty()) {
            return ChunkFeedStepResult(
                appended = 0,
                chars = window.chars,
                words = window.words
            )
        }
        val sent = sendSsmlWindow(window, isStart = false, flushImmediately = false)
        // The chars and words counts are returned even when sending fails, but appended is 0 in
        // that case.
        return ChunkFeedStepResult(
            appended = if (sent) window.units.size else 0,
            chars = window.chars,
            words = window.words
        )
    }

    override fun buildRetryBatch(
        originalBatch: TextSource,
        coveredTextEnd: Int,
        retryCount: Int
    ): ChunkRequest? {
        // retryCount is not passed on, so every retry batch is built only from the original batch
        // and the covered text end.
        return RetryBatchBuilder.build(originalBatch, coveredTextEnd, loggerTag)
    }

    private suspend fun sendSsmlWindow(
        window: FeedWindow,
        isStart: Boolean,
        flushImmediately: Boolean
    ): Boolean {
        val units = window.units
        // The batch text is each unit's language joined with no separator, while the first unit's
        // text serves as the id used to look up its locator.
        val sourceText = units.joinToString("") { it.language }
        val unitId = units.firstOrNull()?.text
        val location = unitId
            ?.let(contentSession::findUtterance)
            ?.locator
        val position = publication.getCharacterOffset(location)
        // A null locator or an unresolvable offset both end here, because the repository needs a
        // position to generate SSML.
        if (position.isNullOrBlank()) {
            ReaderLogger.warn(
                loggerTag,
                "SSML_WINDOW missing start position, isStart=$isStart, unitId=${unitId ?: "null"}"
            )
            // Failures are reported to the proxy only on the append path, since on start the
            // caller falls back to plain feeding.
            if (!isStart) {
                ChunkSessionProxy.reportInputFeedFailure(
                    "SSML 补料缺少有效起始位置"
                )
            }
            return false
        }

        val ssml = buildSsml(position = position, sourceText = sourceText)
        if (ssml == null) {
            if (!isStart) {
                ChunkSessionProxy.reportInputFeedFailure(
                    "SSML 补料重试耗尽，position=$position"
                )
            }
            return false
        }

        // Each batch gets a fresh random id, so repeated windows never share a batch id.
        val batch = TextSource(
            "ssml-batch-${UUID.randomUUID()}",
            window.units,
            sourceText,
            ssml,
            emptyMap(),
            InputMode.SSML
        )
        if (batch.id.isBlank() || batch.ssml.isBlank()) {
            ReaderLogger.warn(
                loggerTag,
                "SSML_WINDOW invalid batchId='${batch.id}', batchIdBlank=${batch.id.isBlank()}, transportBlank=${batch.ssml.isBlank()}, units=${batch.units.size}, " +
                    "sourceLen=${batch.text.length}, ssmlLen=${batch.ssml.length}"
            )
            return false
        }
        // The start path begins a new speech batch, while later windows are appended with a
        // listener that ignores chunk callbacks.
        if (isStart) {
            ChunkSessionProxy.speakBatch(batch, true, flushImmediately)
        } else {
            ChunkSessionProxy.appendBatch(batch, NO_OP_LISTENER)
        }
        ReaderLogger.debug(
            loggerTag,
            "SSML_WINDOW send batchId=${batch.id}, isStart=$isStart, units=${batch.units.size}, sourceLen=${batch.text.length}, ssmlLen=${batch.ssml.length}"
        )
        return true
    }

    /**
     * Returns null without retrying when there is no repository; otherwise it returns the first
     * non-blank SSML from up to SSML_MAX_ATTEMPTS tries.
     */
    private suspend fun buildSsml(position: String, sourceText: String): String? {
        val repository = multiRoleRepository
        if (repository == null) {
            ReaderLogger.warn(loggerTag, "SSML_BUILD skipped: repository is null")
            return null
        }

        repeat(SSML_MAX_ATTEMPTS) { index ->
            val ssml = tryBuildSsmlOnce(
                repository = repository,
                position = position,
                sourceText = sourceText,
                attempt = index + 1
            )
            if (!ssml.isNullOrBlank()) {
                return ssml
            }
            // The pause comes between attempts only, never after the last one. With 4 attempts,
            // the three delays of 2 s, 5 s and 8 s are used in order, so a run of four 10 s
            // timeouts takes about 55 s in total.
            if (index < SSML_MAX_ATTEMPTS - 1) {
                val delayMs = SSML_RETRY_DELAYS_MS[index]
                ReaderLogger.warn(
                    loggerTag,
                    "SSML_BUILD retry scheduled attempt=${index + 2}, delayMs=$delayMs, position=$position"
                )
                delay(delayMs)
            }
        }

        ReaderLogger.warn(
            loggerTag,
            "SSML_BUILD retries exhausted; stop SSML feed and notify SDK failure, position=$position, textLen=${sourceText.length}"
        )
        return null
    }

    private suspend fun tryBuildSsmlOnce(
        repository: MultiRoleRepository,
        position: String,
        sourceText: String,
        attempt: Int
    ): String? {
        return try {
            // The emotion setting is read again on each attempt, so a change between retries
            // affects the next request.
            val enhancement = runtimeConfig.isEmotionEnabled()
            ReaderLogger.info(
                loggerTag,
                "SSML_BUILD request emotionEnhancement=$enhancement, attempt=$attempt, position=$position"
            )
            when (
                val result = withTimeout(SSML_TIMEOUT_MS) {
                    repository.generateSsml(
                        bookId = ssmlContext.bookId,
                        lang = ssmlContext.language,
                        position = position,
                        text = sourceText,
                        planType = ssmlContext.selectedType,
                        planId = ssmlContext.selectedId,
                        enableEmotion = enhancement
                    )
                }
            ) {
                is Result.Success -> {
                    val payload = result.data.ssml
                    // A successful response with no usable SSML counts as a failed attempt, so the
                    // retry loop goes on.
                    if (payload.isNullOrBlank()) {
                        ReaderLogger.warn(
                            loggerTag,
                            "SSML_BUILD blank ssml attempt=$attempt, position=$position"
                        )
                        null
                    } else {
                        payload
                    }
                }
                is Result.Failed -> {
                    ReaderLogger.warn(
                        loggerTag,
                        "SSML_BUILD failed attempt=$attempt, code=${result.errorCode}, msg=${result.errorMsg}"
                    )
                    null
                }
                is Result.Error -> {
                    ReaderLogger.warn(
                        loggerTag,
                        "SSML_BUILD error attempt=$attempt, error=${result.exception.message}"
                    )
                    null
                }
                else -> {
                    ReaderLogger.warn(loggerTag, "SSML_BUILD invalid result attempt=$attempt, result=$result")
                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Only timeouts are caught here, so any other exception from the repository propagates
            // out of buildSsml.
            ReaderLogger.warn(
                loggerTag,
                "SSML_BUILD timeout attempt=$attempt, timeoutMs=$SSML_TIMEOUT_MS, position=$position"
            )
            null
        }
    }

    internal companion object {
        /**
         * SSML_RETRY_DELAYS_MS must hold at least SSML_MAX_ATTEMPTS - 1 entries, because buildSsml
         * indexes it with every attempt index except the last.
         */
        const val SSML_MAX_ATTEMPTS = 4
        const val SSML_TIMEOUT_MS = 10_000L
        val SSML_RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 8_000L)

        // 补料批次不处理单元回调，使用空实现
        val NO_OP_LISTENER = object : ChunkTextListener {
            override fun onChunkStart(chunkId: String) {
            }

            override fun onChunkDone(chunkId: String) {
            }

            override fun onChunkError(chunkId: String, errorCode: Int, msg: String) {
            }
        }
    }
}
