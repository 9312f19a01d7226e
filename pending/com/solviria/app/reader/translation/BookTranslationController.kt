package com.solviria.app.reader.translation

import com.solviria.app.reader.translation.network.BookTranslationResponse
import app.translation.FormatSpan
import com.solviria.reader.nativ.translation.NativeTranslationParagraph
import app.translation.NativeTranslationSnapshot
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import app.translation.NativeTranslationViewport
import app.translation.TranslationParagraphState
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.ReaderLogger

@Suppress("LongParameterList")
class BookTranslationController(
    private val bookId: String,
    private val bookReadingState: BookReadingState,
    private val bookTranslationClient: BookTranslationClient,
    private val translationCache: ReaderTranslationCache,
    private val scope: CoroutineScope,
) {
    private var config: ReaderTranslationConfig? = null
    private var viewport: NativeTranslationViewport? = null
    private var bridgeHolder = BookTranslationBridgeHolder(
        ::retry,
        ::prepareInitialChapter,
        ::onPageChanged,
        {
            withContext(Dispatchers.Default) {
                val config = config
                val source = normalizeLanguageCode(config?.sourceLanguage)
                val target = normalizeLanguageCode(config?.targetLanguage)
                // Translation is only offered for an enabled config with two distinct languages.
                if (!isClosed && config != null && config.enabled && source != null && target != null &&
                    source != target && bookId.isNotBlank()
                ) {
                    buildSnapshot(config)
                } else {
                    NativeTranslationSnapshot()
                }
            }
        },
    )
    private var isPaused = false
    private var isClosed = false
    private var isEnabled = true
    private var generation = 0L
    private val activeJobs = mutableMapOf<String, Job>()
    private val pendingBatches = LinkedHashMap<String, TranslationBatch>()

    internal data class RawPart(
        val start: Int,
        val end: Int,
        val format: FormatSpan?,
    )

    internal data class OpenBinding(
        val binding: FormatBinding,
        val outputStart: Int,
    )

    /**
     * When translation is off the snapshot passes through unchanged and no cache load or request
     * happens.
     */
    private suspend fun prepareInitialChapter(
        paragraphs: List<NativeTranslationParagraph>,
        snapshot: NativeTranslationSnapshot,
    ): NativeTranslationSnapshot {
        // A disabled snapshot is returned as is without queueing any work.
        if (!snapshot.enabled) return snapshot
        loadCacheAndRequest(paragraphs, viewportOnly = true)
        enqueueVisible()
        enqueuePage(paragraphs)
        return fetchSnapshot()
    }

    /**
     * Does nothing once translation is disabled; otherwise it loads cached results and queues
     * visible paragraphs before pushing an update.
     */
    fun onPageChanged() {
        if (!isEnabled) return
        val paragraphs = currentParagraphs()
        loadCacheAndRequest(paragraphs, viewportOnly = false)
        enqueueVisible()
        pushUpdate()
    }

    /**
     * Uses the current generation, so a retry restarts a kept batch under the present state.
     */
    private fun retry(batchId: String) {
        val batch = pendingBatches[batchId] ?: return
        executeBatch(batch, generation)
    }

    private fun executeBatch(batch: TranslationBatch, expectedGeneration: Long) {
        val job = scope.launch {
            var current = batch
            var retryCount = 0
            try {
                // The loop stops as soon as translation is disabled, paused or the generation
                // moves on; a batch left this way stays in pendingBatches and can be retried by
                // id.
                while (isEnabled && !isPaused && generation == expectedGeneration) {
                    val remaining = try {
                        executeBatchAttempt(current, expectedGeneration)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        ReaderLogger.w("BookTranslation", "translate batch attempt failed", e)
                        // Any other failure counts every chunk of this attempt as still
                        // untranslated, so the whole attempt is retried.
                        current.chunks
                    }
                    if (remaining == null) return@launch
                    if (remaining.isEmpty()) {
                        // Removed by the original batch id, which every retried copy keeps.
                        pendingBatches.remove(batch.id)
                        return@launch
                    }
                    // Only the chunks still missing are resent; for example, if 2 of 5 chunks
                    // fail, the retry sends just those 2.
                    current = current.copy(chunks = remaining)
                    // Chunks still untranslated get one automatic retry before the batch is marked failed.
                    if (retryCount >= 1) {
                        markBatchFailed(current, expectedGeneration)
                        return@launch
                    }
                    retryCount++
                    ReaderLogger.i(
                        "BookTranslation",
                        "auto retry translation batch: id=${batch.id}, retry=$retryCount, chunks=${remaining.size}",
                    )
                }
            } finally {
                activeJobs.remove(batch.id)
                scheduleNextBatch()
            }
        }
        // Registered after launch, so the map holds the job from the moment this call returns.
        activeJobs[batch.id] = job
    }

    private suspend fun executeBatchAttempt(
        batch: TranslationBatch,
        expectedGeneration: Long,
    ): List<TranslationChunk>? {
        val response: BookTranslationResponse = bookTranslationClient.translate(batch)
        val parsed = withContext(Dispatchers.Default) {
            // Translations grouped by chunk id, kept in response order.
            val translationsById = HashMap<String, ArrayDeque<String>>()
            var unmatchedCount = 0
            for (item in response.items) {
                val id = item.id
                if (!id.isNullOrBlank()) {
                    // Several items may share one id; they are consumed in order, one per chunk
                    // with that id.
                    translationsById.getOrPut(id) { ArrayDeque() }.addLast(item.text)
                    continue
                }
                unmatchedCount++
            }
            val missing = ArrayList<TranslationChunk>()
            val states = LinkedHashMap<ParagraphKey, TranslationParagraphState>()
            val applied = ArrayList<AppliedTranslation>(batch.chunks.size)
            for (chunk in batch.chunks) {
                // Lets cancellation interrupt parsing of a large batch between chunks.
                ensureActive()
                val queue = translationsById[chunk.id]
                if (queue == null || queue.isEmpty()) {
                    missing.add(chunk)
                    continue
                }
                val paragraph = chunk.paragraph
                val prepared = prepareParagraph(paragraph)
                val translated = queue.removeFirst()
                val parsedTranslation = parseTranslation(prepared, translated)
                // A translation that cannot be mapped back onto the source paragraph counts as
                // missing, so that chunk is retried too.
                if (parsedTranslation == null) {
                    missing.add(chunk)
                } else {
                    states[chunk.key] = TranslationParagraphState(
                        chunk.key.chapterIndex,
                        chunk.key.paragraphIndex,
                        NativeTranslationStatus.SUCCESS,
                        parsedTranslation.text,
                        parsedTranslation.formats,
                        parsedTranslation.segments,
                    )
                    applied.add(AppliedTranslation(paragraph.id, sourceTextOf(prepared), parsedTranslation.bindings))
                }
            }
            // Leftover count is items without an id plus translations no chunk consumed; for
            // example, 1 unnamed item and 2 unused ones give 3.
            ParsedBatch(states, applied, missing, unmatchedCount + translationsById.values.sumOf { it.size })
        }
        // A newer generation means the request belongs to a superseded state, so nothing is
        // applied and null ends the job without retrying or failing.
        if (generation != expectedGeneration) return null
        applyParsedBatch(parsed)
        return parsed.missing
    }
}
