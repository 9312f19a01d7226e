/*
 * Runs OCR for one PDF file, first using a support sample to decide whether the document can be
 * OCRed and which models to try, then recognizing individual pages on request. Page requests are
 * merged so each page has at most one running task. Each task goes to the shared PdfOcrTaskArbiter
 * at a priority derived from the request reason, and its result is saved through the repository.
 * Every setCurrentPage call starts a new viewport generation, cancels viewport tasks from older
 * generations, and prefetches the current page, the two pages after it and the one before it.
 * close marks the scheduler closed under the same lock enqueueTask uses, so no new work is
 * submitted afterwards. It then cancels the coroutine scope and releases the recognizer and
 * document in a callback given to PdfOcrTaskArbiter.whenDrained.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.AppLog
import ocr.PdfOcrScheduler
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.document.format.pdf.PdfDocument
import org.readium.r2.shared.publication.pdf.PdfOcrRequestReason
import java.util.concurrent.ConcurrentHashMap

/**
 * Unless they are supplied, the recognizer is built from context and engineFactory, and the
 * support sampler shares the same repository and recognizer.
 */
internal class DefaultPdfOcrScheduler(
    context: Context,
    override val filePath: String,
    private val document: PdfDocument,
    private val repository: PdfOcrRepository,
    engineFactory: PdfOcrEngineFactory,
    private val recognizer: PdfOcrRecognizer = PdfOcrRecognizer(context, engineFactory),
    private val supportSampler: PdfOcrSupportSampler = PdfOcrSupportSampler(repository, recognizer),
    private val languageDetector: PdfOcrLanguageDetector = PdfOcrLanguageDetector(),
) : PdfOcrScheduler {
    /**
     * SupervisorJob keeps one failing prefetch or sample coroutine from cancelling its siblings;
     * close cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the closed flag together with enqueueTask, so no task can be submitted once close has
     * flipped the flag.
     */
    private val lock = Any()

    /**
     * Read without the lock on fast paths, so it must be visible across threads.
     */
    @Volatile
    private var closed = false

    /**
     * Serializes choosing or creating sampleTask in ensureSampleDecision and clearing it in
     * clearSampleTask.
     */
    private val mutex = Mutex()
    /**
     * This instance's view of the running sample; it is reset to null when that sample ends Failed
     * or throws, so the next caller starts over.
     */
    private var sampleTask: Deferred<SampleDecision>? = null
    /**
     * At most one task per page index; an entry is removed only by the completion of the very task
     * it holds.
     */
    private val pageTasks = ConcurrentHashMap<Int, PageTask>()
    /**
     * Incremented on each setCurrentPage; tasks tagged with a smaller value are cancelled there.
     */
    private var viewportGeneration: Long = 0L
    private var currentPageIndex: Int = 0

    /**
     * A Supported decision prefers the stored document fingerprint and falls back to the language
     * tag of the first candidate model's script; Unsupported and Failed give null.
     */
    override suspend fun ensureDocumentLanguageTag(): String? {
        if (closed) return null
        val decision = ensureSampleDecision()
        val language = when (decision) {
            SampleDecision.Unsupported -> null
            is SampleDecision.Supported -> repository.getDocumentFingerprint(filePath)
                ?: decision.orderedOcrModelCandidates.firstOrNull()?.script?.let { script ->
                    script.toLanguageTag()
                }
            is SampleDecision.Failed -> null
        }
        AppLog.debug("DefaultPdfOcrScheduler: ensure document language filePath=$filePath decision=$decision language=$language")
        return language
    }

    /**
     * Starts a background sample at the current page so the repository can eventually emit a
     * language; null values from the repository flow are dropped.
     */
    override fun observeDocumentLanguage(): Flow<String> {
        AppLog.debug("DefaultPdfOcrScheduler: observe document language filePath=$filePath")
        prefetchSupportSampleAtCurrentPage()
        return repository.observeReusableDocumentLanguageTag(filePath, document.pageCount).filterNotNull()
    }

    override suspend fun ensurePageOcr(
        pageIndex: Int,
        reason: PdfOcrRequestReason,
    ): PdfOcrPageEntity? = ensurePageOcrInternal(
        pageIndex = pageIndex,
        reason = reason,
        viewportGeneration = null,
    )

    /**
     * viewportGeneration is null for public calls and set only for viewport prefetches, which
     * setCurrentPage may cancel later.
     */
    private suspend fun ensurePageOcrInternal(
        pageIndex: Int,
        reason: PdfOcrRequestReason,
        viewportGeneration: Long?,
    ): PdfOcrPageEntity? {
        if (closed) return null
        if (pageIndex !in 0 until document.pageCount) {
            AppLog.warn("DefaultPdfOcrScheduler: ignore invalid pageIndex=$pageIndex filePath=$filePath")
            return null
        }
        // A null decision means no reusable sample yet; page OCR goes ahead with every available
        // model while a sample is started in the background.
        val decision = cachedSampleDecision()
        if (decision == SampleDecision.Unsupported) return null

        val sampleDecision = decision as? SampleDecision.Supported
        if (sampleDecision == null) {
            prefetchSupportSample(pageIndex)
        }

        val documentEntity = repository.getDocument(filePath)
        val cached = repository.getPage(filePath, pageIndex)
        // Cached results are checked before the closed-state and task bookkeeping, so a usable
        // stored page costs no recognition.
        if (cached != null && isCachedPageUsable(cached, reason, documentEntity)) {
            AppLog.debug("DefaultPdfOcrScheduler: use cached page filePath=$filePath pageIndex=$pageIndex status=${cached.status} reason=$reason")
            return cached
        }

        // A blocking TTS request cancels non-blocking work on other pages so its own page is not
        // held back by them.
        if (reason == PdfOcrRequestReason.TTS_BLOCKING) {
            cancelBackgroundPageOcr(pageIndex)
        }

        val running = pageTasks[pageIndex]
        if (running == null) {
            // enqueueTask returns null once the scheduler is closed, and the request then returns
            // null.
            val handle = enqueueTask(reason.toArbiterPriority()) {
                recognizeAndPersist(
                    pageIndex = pageIndex,
                    reason = reason,
                    orderedOcrModelCandidates = sampleDecision?.orderedOcrModelCandidates ?: recognizer.availableModels(),
                )
            } ?: return null
            val task = PageTask(
                handle = handle,
                reason = reason,
                viewportGeneration = viewportGeneration,
            )
            // Another caller may have inserted a task for this page since the lookup; the loser
            // cancels its own handle and waits on the winner's result instead.
            val previous = pageTasks.putIfAbsent(pageIndex, task)
            if (previous == null) {
                // The two-argument remove leaves the map alone if a newer task for this page has
                // replaced this one.
                handle.result.invokeOnCompletion { pageTasks.remove(pageIndex, task) }
                return handle.result.await()
            }
            handle.cancel()
            // Joining an existing task can raise its priority and move it to the caller's viewport
            // generation.
            upgradePageTask(previous, reason, viewportGeneration)
            return previous.handle.result.await()
        }

        AppLog.debug("DefaultPdfOcrScheduler: wait running page OCR filePath=$filePath pageIndex=$pageIndex reason=$reason runningReason=${running.reason}")
        upgradePageTask(running, reason, viewportGeneration)
        return running.handle.result.await()
    }

    override fun prefetchPages(
        pageIndices: List<Int>,
        reason: PdfOcrRequestReason,
    ) {
        prefetchPagesInternal(pageIndices, reason, viewportGeneration = null)
    }

    private fun prefetchViewportPages(
        pageIndices: List<Int>,
        reason: PdfOcrRequestReason,
        viewportGeneration: Long,
    ) {
        prefetchPagesInternal(pageIndices, reason, viewportGeneration)
    }

    /**
     * Indices are clamped before deduplication. With pageCount 10, [11, 12] becomes [9] and -1
     * becomes 0, so near the ends the forward and backward prefetches collapse onto the first or
     * last page. With pageCount 0, every index clamps to 0, and the filter then drops it.
     */
    private fun prefetchPagesInternal(
        pageIndices: List<Int>,
        reason: PdfOcrRequestReason,
        viewportGeneration: Long?,
    ) {
        pageIndices
            .map { it.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0)) }
            .distinct()
            .filter { it in 0 until document.pageCount }
            .forEach { pageIndex ->
                scope.launch {
                    // runCatching also catches cancellation; those failures are skipped so
                    // cancelled prefetches are not logged as errors.
                    runCatching {
                        ensurePageOcrInternal(pageIndex, reason, viewportGeneration)
                    }.onFailure { error ->
                        if (error is CancellationException) return@onFailure
                        AppLog.error(error, "DefaultPdfOcrScheduler: prefetch failed filePath=$filePath pageIndex=$pageIndex reason=$reason")
                    }
                }
            }
    }

    fun prefetchSupportSampleAtCurrentPage() {
        prefetchSupportSample(currentPageIndex)
    }

    /**
     * Example: moving to page 4 prefetches page 4 as VIEWPORT_CURRENT, pages 5 and 6 as
     * VIEWPORT_FORWARD and page 3 as VIEWPORT_BACKWARD, all tagged with the new generation.
     */
    override fun setCurrentPage(pageIndex: Int) {
        if (closed) return
        if (pageIndex !in 0 until document.pageCount) return
        viewportGeneration += 1
        currentPageIndex = pageIndex
        pageTasks.values.forEach { task ->
            val taskGeneration = task.viewportGeneration
            // Tasks with a null generation, created by ensurePageOcr or prefetchPages, are never
            // cancelled here.
            if (taskGeneration != null && taskGeneration < viewportGeneration) {
                task.handle.cancel()
            }
        }
        prefetchViewportPages(listOf(pageIndex), PdfOcrRequestReason.VIEWPORT_CURRENT, viewportGeneration)
        prefetchViewportPages(listOf(pageIndex + 1, pageIndex + 2), PdfOcrRequestReason.VIEWPORT_FORWARD, viewportGeneration)
        prefetchViewportPages(listOf(pageIndex - 1), PdfOcrRequestReason.VIEWPORT_BACKWARD, viewportGeneration)
        prefetchSupportSampleAtCurrentPage()
    }

    /**
     * Also moves currentPageIndex, which initialSampleIndices reads, so the sample starts around
     * this page.
     */
    private fun prefetchSupportSample(startPageIndex: Int) {
        if (closed) return
        currentPageIndex = startPageIndex.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))
        scope.launch {
            runCatching { ensureSampleDecision() }
                .onFailure { error ->
                    AppLog.error(error, "DefaultPdfOcrScheduler: support sample failed filePath=$filePath")
                }
        }
    }

    /**
     * Only the first call proceeds; the flag is flipped under the lock so it cannot interleave
     * with enqueueTask.
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        AppLog.info("DefaultPdfOcrScheduler: close filePath=$filePath")
        scope.cancel()
        // The recognizer and document are not closed inline but in the callback registered with
        // the arbiter for this scheduler. Each is released in its own runCatching, so a failure
        // closing the recognizer does not stop the document from being closed.
        PdfOcrTaskArbiter.whenDrained(this) {
            runCatching { recognizer.close() }.onFailure { error ->
                AppLog.error(error, "DefaultPdfOcrScheduler: close recognizer failed filePath=$filePath")
            }
            runCatching { document.close() }.onFailure { error ->
                AppLog.error(error, "DefaultPdfOcrScheduler: close document failed filePath=$filePath")
            }
            AppLog.info("DefaultPdfOcrScheduler: resources released filePath=$filePath")
        }
    }

    private fun <T> enqueueTask(priority: PdfOcrTaskArbiter.Priority, action: suspend () -> T): PdfOcrTaskArbiter.Handle<T>? =
        synchronized(lock) {
            if (closed) null else PdfOcrTaskArbiter.submit(this, priority, action)
        }

    /**
     * Double-checked: a cheap repository read first, then a re-check under the mutex before
     * reusing or creating a sample task.
     */
    private suspend fun ensureSampleDecision(): SampleDecision {
        cachedSampleDecision()?.let { return it }
        var cachedDecision: SampleDecision? = null
        // The lock only guards picking the task; it is released before awaiting it.
        val task = mutex.withLock {
            val decision = cachedSampleDecision()
            if (decision != null) {
                cachedDecision = decision
                null
            } else {
                sampleTask ?: acquireProcessSampleTask().also { created ->
                    sampleTask = created
                }
            }
        }
        cachedDecision?.let { return it }
        // task is non-null here because the mutex block returns null only when it also set
        // cachedDecision.
        return awaitSampleTask(requireNotNull(task))
    }

    /**
     * Shares one sample task across all scheduler instances with an equal key. A task that loses
     * the putIfAbsent race is cancelled, and the existing one is returned.
     */
    private fun acquireProcessSampleTask(): Deferred<SampleDecision> {
        val key = SampleTaskKey(
            filePath = filePath,
            pageCount = document.pageCount,
            engineId = recognizer.engineName(),
            engineVersion = recognizer.engineVersion(),
            configSignature = recognizer.cacheKey(),
        )
        sampleTasks[key]?.let { return it }
        val task = scope.async {
            runSampleAndBuildDecision()
        }
        val previous = sampleTasks.putIfAbsent(key, task)
        if (previous != null) {
            task.cancel()
            return previous
        }
        // The two-argument remove only removes the entry if it still maps to this task, so a newer
        // sample under the same key is kept.
        task.invokeOnCompletion {
            sampleTasks.remove(key, task)
        }
        AppLog.debug("DefaultPdfOcrScheduler: start shared support sample filePath=$filePath")
        return task
    }

    /**
     * A Failed result or any exception clears sampleTask so a later call can retry. The exception
     * is still rethrown to the caller.
     */
    private suspend fun awaitSampleTask(task: Deferred<SampleDecision>): SampleDecision {
        return try {
            task.await().also { decision ->
                if (decision is SampleDecision.Failed) {
                    clearSampleTask(task)
                }
            }
        } catch (error: Exception) {
            clearSampleTask(task)
            throw error
        }
    }

    private suspend fun clearSampleTask(task: Deferred<SampleDecision>) {
        mutex.withLock {
            if (sampleTask === task) {
                sampleTask = null
            }
        }
    }

    /**
     * prepareDocument runs before every reuse check with the current engine name, version and
     * cache key. The result is null until the repository holds a reusable decision for this page
     * count.
     */
    private suspend fun cachedSampleDecision(): SampleDecision? {
        repository.prepareDocument(
            filePath,
            document.pageCount,
            recognizer.engineName(),
            recognizer.engineVersion(),
            recognizer.cacheKey(),
        )
        if (!repository.hasReusableSampleDecision(filePath, document.pageCount)) return null
        return repository.getDocument(filePath)?.toSampleDecision()
    }

    /**
     * Sample pages are recognized at SUPPORT_SAMPLE priority through the arbiter. A closed
     * scheduler makes each page call throw CancellationException.
     */
    private suspend fun runSampleAndBuildDecision(): SampleDecision {
        AppLog.debug("DefaultPdfOcrScheduler: wait sample before page OCR filePath=$filePath")
        val sampleIndices = initialSampleIndices()
        supportSampler.sampleAndPersist(
            filePath = filePath,
            document = document,
            requestedPageIndices = sampleIndices,
            recognizePage = { pageIndex, model ->
                enqueueTask(PdfOcrTaskArbiter.Priority.SUPPORT_SAMPLE) {
                    recognizer.recognizePage(filePath, document, pageIndex, model)
                }?.result?.await()
                    ?: throw CancellationException("PDF OCR scheduler is closed")
            },
        )
        // The decision is read back from what the sampler persisted, not returned by the sampler
        // itself.
        return repository.getDocument(filePath)?.toSampleDecision()
            ?: SampleDecision.Failed("sample finished without document entity")
    }

    private suspend fun recognizeAndPersist(
        pageIndex: Int,
        reason: PdfOcrRequestReason,
        orderedOcrModelCandidates: List<PdfOcrModelDescriptor>,
    ): PdfOcrPageEntity {
        AppLog.debug("DefaultPdfOcrScheduler: recognize page filePath=$filePath pageIndex=$pageIndex candidates=${orderedOcrModelCandidates.map { it.id }} reason=$reason")
        val best = recognizeBestPage(
            filePath = filePath,
            document = document,
            pageIndex = pageIndex,
            orderedOcrModelCandidates = orderedOcrModelCandidates,
        )
        return repository.savePageResult(best)
    }

    private suspend fun handle(
        pageIndex: Int,
        model: PdfOcrModelDescriptor,
    ): PdfOcrPageResult =
        recognizer.recognizePage(filePath, document, pageIndex, model)

    /**
     * Models are tried in order and the first high-confidence result wins. Otherwise results are
     * sorted by score, highest first, with ties broken by candidate position. For example, with
     * scores A=70, B=85 and C=85 in order [A, B, C], B is chosen. An empty list falls back to
     * every available model, and duplicates are removed.
     */
    private suspend fun recognizeBestPage(
        filePath: String,
        document: PdfDocument,
        pageIndex: Int,
        orderedOcrModelCandidates: List<PdfOcrModelDescriptor>,
    ): PdfOcrPageResult {
        val candidates = orderedOcrModelCandidates.ifEmpty { recognizer.availableModels() }.distinct()
        val results = ArrayList<PdfOcrPageResult>()
        // Stops at the first model whose result is confident enough.
        for (model in candidates) {
            val recognized = handle(pageIndex, model)
            // A null text is detected as an empty string, for which the detector returns null.
            val detectedLanguage = languageDetector.detect(recognized.text.orEmpty())
            val result = recognized.copy(languageTag = resolveLanguage(recognized, detectedLanguage))
            results.add(result)
            if (isHighConfidence(result)) {
                AppLog.debug("DefaultPdfOcrScheduler: page OCR high confidence selected filePath=$filePath pageIndex=$pageIndex model=${result.modelId} score=${PdfOcrResultScorer.scorePage(result)}")
                return result
            }
        }
        val scored = results.map { ScoredPageResult(it, PdfOcrResultScorer.scorePage(it)) }
        val best = scored
            .sortedWith(OcrTieBreakComparator(DescendingScoreComparator(), this, candidates))
            .first()
            .page
        AppLog.debug("DefaultPdfOcrScheduler: page OCR best model selected filePath=$filePath pageIndex=$pageIndex best=${best.modelId} scores=${scored.associate { it.page.modelId to it.score }}")
        return best
    }

    private fun isHighConfidence(page: PdfOcrPageResult): Boolean =
        PdfOcrResultScorer.isHighConfidenceAccepted(page)

    /**
     * A page with status 2 or 3 is reused only if it records a model and that model is among the
     * document's candidates, or the document has no candidates. A page with status 4 is reused for
     * every reason except TTS_BLOCKING, which recognizes it again. Any other status is never
     * reused.
     */
    private fun isCachedPageUsable(
        entity: PdfOcrPageEntity,
        reason: PdfOcrRequestReason,
        document: PdfOcrDocumentEntity?,
    ): Boolean =
        when (entity.status) {
            2,
            3 ->
                entity.recognizerModel != null &&
                    (document?.parseOrderedOcrModelCandidates() ?: emptyList())
                        .let { candidates -> candidates.isEmpty() || entity.recognizerModel in candidates }
            4 -> reason != PdfOcrRequestReason.TTS_BLOCKING
            else -> false
        }

    /**
     * A detected tag is kept only when its script matches the page's script. Otherwise the page
     * script's own tag is used, but only if the text really is in that script, and null is
     * returned if not.
     */
    private fun resolveLanguage(
        page: PdfOcrPageResult,
        detectedLanguage: String?,
    ): String? {
        val matchingDetectedLanguage = detectedLanguage?.takeIf { PdfOcrScript.fromLanguageTag(it) == page.script }
        if (matchingDetectedLanguage != null) return matchingDetectedLanguage
        val fallbackLanguage = page.script.toLanguageTagOrNull() ?: return null
        return fallbackLanguage.takeIf {
            PdfOcrResultScorer.isTextInScript(page.text.orEmpty(), page.script)
        }
    }

    // Up to five pages from the current page on, topped up with the pages before it.
    private fun initialSampleIndices(): List<Int> {
        // Example: with pageCount 7 and current page 4, forward is [4, 5, 6] and the result is [4,
        // 5, 6, 3, 2]. A document shorter than five pages yields all of its pages.
        val forward = (currentPageIndex until document.pageCount).take(5).toList()
        if (forward.size == 5) return forward
        return forward + (currentPageIndex - 1 downTo 0).take(5 - forward.size)
    }

    /**
     * sampleStatus 2 maps to Supported, 3 to Unsupported, 4 and anything else to Failed. Stored
     * model ids not among the available models are dropped, and if none remain the decision is
     * Failed.
     */
    private fun PdfOcrDocumentEntity.toSampleDecision(): SampleDecision =
        when (sampleStatus) {
            2 -> {
                val candidates = parseOrderedOcrModelCandidates().mapNotNull { modelId ->
                    recognizer.availableModels().firstOrNull { it.id == modelId }
                }
                if (candidates.isEmpty()) {
                    SampleDecision.Failed("invalid supported sample orderedOcrModelCandidates=$orderedOcrModelCandidates")
                } else {
                    SampleDecision.Supported(candidates)
                }
            }
            3 -> SampleDecision.Unsupported
            4 -> SampleDecision.Failed("sample failed")
            else -> SampleDecision.Failed("sample not finished status=$sampleStatus")
        }

    /**
     * Wraps the extension below for OcrTieBreakComparator; both compile to the same JVM signature,
     * hence the JvmName.
     */
    private fun indexOfModel(models: List<PdfOcrModelDescriptor>, modelId: String): Int =
        models.indexOfModel(modelId)

    @JvmName("indexOfModelIn")
    private fun List<PdfOcrModelDescriptor>.indexOfModel(modelId: String): Int =
        indexOfFirst { it.id == modelId }.let { index ->
            if (index < 0) Int.MAX_VALUE else index
        }

    /**
     * A one-to-one mapping; the arbiter priority's value decides which of two reasons is more
     * urgent in upgradePageTask.
     */
    private fun PdfOcrRequestReason.toArbiterPriority(): PdfOcrTaskArbiter.Priority =
        when (this) {
            PdfOcrRequestReason.TTS_BLOCKING -> PdfOcrTaskArbiter.Priority.TTS_BLOCKING
            PdfOcrRequestReason.VIEWPORT_CURRENT -> PdfOcrTaskArbiter.Priority.VIEWPORT_CURRENT
            PdfOcrRequestReason.TTS_PREFETCH -> PdfOcrTaskArbiter.Priority.TTS_PREFETCH
            PdfOcrRequestReason.VIEWPORT_FORWARD -> PdfOcrTaskArbiter.Priority.VIEWPORT_FORWARD
            PdfOcrRequestReason.VIEWPORT_BACKWARD -> PdfOcrTaskArbiter.Priority.VIEWPORT_BACKWARD
        }

    /**
     * Entries are copied into a list before filtering, and the target page's own task is never
     * cancelled.
     */
    private fun cancelBackgroundPageOcr(pageIndex: Int) {
        pageTasks.entries
            .map { it.key to it.value }
            .filter { (taskPageIndex, task) ->
                taskPageIndex != pageIndex &&
                    task.reason != PdfOcrRequestReason.TTS_BLOCKING
            }
            .forEach { (taskPageIndex, task) ->
                AppLog.debug("DefaultPdfOcrScheduler: cancel background page OCR before blocking TTS filePath=$filePath pageIndex=$taskPageIndex reason=${task.reason}")
                task.handle.cancel()
            }
    }

    private data class ScoredPageResult(
        val page: PdfOcrPageResult,
        val score: Int,
    )

    /**
     * Reversed argument order makes higher scores sort first.
     */
    private class DescendingScoreComparator : Comparator<ScoredPageResult> {
        override fun compare(o1: ScoredPageResult, o2: ScoredPageResult): Int =
            o2.score.compareTo(o1.score)
    }

    private class OcrTieBreakComparator(
        private val comparator: Comparator<ScoredPageResult>,
        private val scheduler: DefaultPdfOcrScheduler,
        private val models: List<PdfOcrModelDescriptor>,
    ) : Comparator<ScoredPageResult> {
        // Equal scores fall back to the order of the models in the list.
        override fun compare(o1: ScoredPageResult, o2: ScoredPageResult): Int =
            comparator.compare(o1, o2).takeIf { it != 0 }
                ?: compareValues(
                    scheduler.indexOfModel(models, o1.page.modelId),
                    scheduler.indexOfModel(models, o2.page.modelId),
                )

    }

    /**
     * A change in page count, engine name, engine version or configuration signature produces a
     * separate sample.
     */
    private data class SampleTaskKey(
        val filePath: String,
        val pageCount: Int,
        val engineId: String,
        val engineVersion: String,
        val configSignature: String,
    )

    /**
     * reason and viewportGeneration change under synchronized(task) in upgradePageTask. They are
     * volatile because setCurrentPage and cancelBackgroundPageOcr read them without that lock.
     */
    private data class PageTask(
        val handle: PdfOcrTaskArbiter.Handle<PdfOcrPageEntity>,
        @Volatile var reason: PdfOcrRequestReason,
        @Volatile var viewportGeneration: Long?,
    )

    /**
     * A request whose priority value is smaller replaces the reason and reprioritizes the handle,
     * and a larger value never downgrades it. Any non-null generation overwrites the old one, so a
     * task first created with a null generation becomes cancellable by later viewport changes.
     */
    private fun upgradePageTask(
        task: PageTask,
        requestedReason: PdfOcrRequestReason,
        requestedViewportGeneration: Long?,
    ) {
        synchronized(task) {
            if (requestedReason.toArbiterPriority().value < task.reason.toArbiterPriority().value) {
                task.reason = requestedReason
                task.handle.setPriority(requestedReason.toArbiterPriority())
            }
            if (requestedViewportGeneration != null) {
                task.viewportGeneration = requestedViewportGeneration
            }
        }
    }

    /**
     * Supported carries the ordered models for page OCR; Failed carries a message for logging
     * only.
     */
    private sealed class SampleDecision {
        data class Supported(val orderedOcrModelCandidates: List<PdfOcrModelDescriptor>) : SampleDecision()
        data object Unsupported : SampleDecision()
        data class Failed(val message: String?) : SampleDecision()
    }

    private companion object {
        // Shared by all schedulers so one sample runs per file and engine configuration.
        private val sampleTasks = ConcurrentHashMap<SampleTaskKey, Deferred<SampleDecision>>()
    }
}
