/*
 * Translates the paragraphs a native reader navigator lays out, restoring earlier results from a
 * local cache and sending the rest to a remote service in small batches. The navigator drives it
 * through callbacks set in init. A settled viewport schedules a debounced page job that picks
 * visible and look-ahead paragraphs, restores cache hits, splits the remainder into batches and
 * feeds them through a prefetch queue with a bounded number of running requests. Each paragraph
 * becomes request text in which formatted runs are wrapped in numbered markers, and replies are
 * parsed back into plain text plus format spans. Results live in paragraphStates and visibleStates
 * and reach the screen only through snapshots pushed to the navigator, while the generation and
 * viewportRevision counters let outdated coroutines stop before writing state.
 */
package com.solviria.app.reader.translation

import android.content.Context
import android.os.SystemClock
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.NetworkChecker
import com.solviria.app.reader.Reader
import com.solviria.app.reader.translation.cache.BookTranslationCache
import com.solviria.app.reader.translation.cache.BookTranslationCacheLookup
import com.solviria.app.reader.translation.cache.CachedBookTranslation
import com.solviria.app.reader.translation.network.BookTranslationRemoteDataSource
import com.solviria.app.reader.translation.network.BookTranslationRequest
import com.solviria.app.reader.translation.network.BookTranslationRequestParagraph
import com.solviria.app.reader.translation.network.BookTranslationResponse
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import com.solviria.reader.nativ.translation.NativeTranslationDisplayMode
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.translation.FormatSpan
import app.translation.NativeTranslationSnapshot
import app.translation.NativeTranslationViewport
import app.translation.TranslationParagraph
import app.translation.TranslationParagraphState
import app.translation.NativeTranslationTable as TranslationTable
import app.translation.applyTranslations
import table.layout.TableLayoutResult
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * 管理阅读器视口段落的翻译：缓存恢复、分批请求、失败重试与快照发布。
 */
class BookTranslationController(
    context: Context,
    private val scope: CoroutineScope,
    private val navigator: NativeNavigatorFragment,
    private val initialBookId: String,
    private val format: BookTranslationFormat,
    private val ensureUploaded: suspend () -> String?,
    private val onNetworkUnavailable: () -> Unit,
) {
    /**
     * Kept as the application context so cache and network checks do not depend on the lifetime of
     * the context passed in.
     */
    private val appContext: Context = context.applicationContext
    private val cache = BookTranslationCache(appContext)
    /**
     * Null when the reader has no Retrofit client; enable then returns FAILED, and
     * executeBatchAttempt treats every batch as fully failed.
     */
    private val remoteDataSource: BookTranslationRemoteDataSource? =
        Reader.retrofitClient?.let { BookTranslationRemoteDataSource(it) }

    /**
     * Identifies a paragraph by chapter and paragraph index and keys both state maps and every
     * batch chunk.
     */
    internal data class ParagraphKey(val chapterIndex: Int, val paragraphIndex: Int)

    /**
     * One paragraph ready to send: text is the tagged request text from its plan, and locationKey
     * goes out as the cfi that the reply is matched on.
     */
    internal data class TextChunk(
        val key: ParagraphKey,
        val paragraph: TranslationParagraph,
        val text: String,
        val locationKey: String,
    )

    /**
     * A request unit whose id is also the key in pendingBatches and failedBatches and the batchId
     * stored on TRANSLATING and FAILED states, which the navigator hands back to ask for a retry.
     */
    private data class TranslationBatch(
        val id: String,
        val sourceLanguage: String,
        val targetLanguage: String,
        val bookId: String,
        val viewportRevision: Long,
        val originVisibleKeys: Set<ParagraphKey>,
        val chunks: List<TextChunk>,
    )

    /**
     * Batches of one page job not yet launched, with the languages, book id and revision captured
     * when the job built them; pumpPrefetchQueue takes them from the front.
     */
    private data class TranslationPrefetchQueue(
        val sourceLanguage: String,
        val targetLanguage: String,
        val bookId: String,
        val viewportRevision: Long,
        val originVisibleKeys: Set<ParagraphKey>,
        val batches: ArrayDeque<List<TextChunk>>,
    )

    /**
     * TRANSLATE_CONTENT sends a formatted run's text to be translated; RESTORE_SOURCE sends empty
     * markers and puts the original run text back when the reply is parsed.
     */
    internal enum class FormatMode { TRANSLATE_CONTENT, RESTORE_SOURCE }

    /**
     * Ties a marker id in the request text to the run it wraps: sourceText is the original run,
     * format is its span with positions zeroed, and tablePartIndex is set only for table parts.
     */
    internal data class FormatBinding(
        val id: Int,
        val mode: FormatMode,
        val sourceText: String,
        val format: FormatSpan?,
        val tablePartIndex: Int? = null,
    )

    /**
     * Paragraph text with image tags removed, plus a map from each prepared-text offset back to
     * its source offset; sourceOffsets is null when nothing was removed.
     */
    private data class PreparedTranslationText(
        val text: String,
        private val sourceOffsets: IntArray?,
        private val sourceLength: Int,
    ) {
        /**
         * Without a map the offset is clamped into 0..sourceLength; with one, an offset past its
         * end maps to sourceLength. For offsets [0,1,2,9,10] of an 11-character source, index 3
         * gives 9 and index 5 gives 11.
         */
        fun mapToSourceOffset(textOffset: Int): Int {
            val mapping = sourceOffsets ?: return textOffset.coerceIn(0, sourceLength)
            return mapping.getOrElse(textOffset) { sourceLength }
        }
    }

    /**
     * requestText is what gets sent and hashed for the cache key; hasTranslatableText is false
     * when no letter or digit lies outside protected runs, and such paragraphs are skipped
     * everywhere.
     */
    private data class ParagraphPlan(
        val requestText: String,
        val bindings: List<FormatBinding>,
        val hasTranslatableText: Boolean,
        val table: TranslationTable? = null,
    )

    /**
     * A half-open range of the prepared text in which every character maps to the same stripped
     * span, or to none.
     */
    private data class RawTextPart(
        val start: Int,
        val end: Int,
        val span: FormatSpan?,
    )

    /**
     * A marker seen opening while parsing, with the output length at that moment so its closing
     * marker can cut out the content between them.
     */
    private data class OpenBinding(
        val binding: FormatBinding,
        val outputStart: Int,
    )

    /**
     * Parse result: text and spans are for display, taggedTranslation is the raw reply kept for
     * the cache, and translatedTable is set only for table paragraphs.
     */
    private data class TranslatedParagraph(
        val text: String,
        val formatSpans: List<FormatSpan>,
        val taggedTranslation: String,
        val translatedTable: TableLayoutResult? = null,
    )

    /**
     * Outcome of matching one reply to its batch: states for parsed paragraphs, cache rows to
     * write, chunks whose reply was missing or did not parse, and how many reply items matched no
     * chunk.
     */
    private data class ParsedBatch(
        val states: Map<ParagraphKey, TranslationParagraphState>,
        val cacheWrites: List<CacheWrite>,
        val failedChunks: List<TextChunk>,
        val unexpectedResponseCount: Int,
    )

    /**
     * Cache lookup key for one paragraph, carrying the key and paragraph so a hit can be parsed
     * and stored without another search.
     */
    internal data class CacheCandidate(
        val key: ParagraphKey,
        val paragraph: TranslationParagraph,
        val lookup: BookTranslationCacheLookup,
    )

    /**
     * One parsed reply to persist, keyed the same way as a lookup so the same paragraph with the
     * same plan finds it later.
     */
    private data class CacheWrite(
        val cfi: String,
        val sourceHash: String,
        val taggedTranslation: String,
    )

    /**
     * Every known state for paragraphs in retained chapters, on or off screen; buildBatches skips
     * keys whose state here is SUCCESS, TRANSLATING or FAILED.
     */
    internal val paragraphStates = ConcurrentHashMap<ParagraphKey, TranslationParagraphState>()
    /**
     * States of paragraphs that have been on screen; only these go into snapshots, so adding one
     * here is what triggers a publish.
     */
    internal val visibleStates = ConcurrentHashMap<ParagraphKey, TranslationParagraphState>()
    /**
     * Failed batches by id, kept until the navigator asks for a retry; trimCaches drops those with
     * no chunk left in a retained chapter.
     */
    private val failedBatches = LinkedHashMap<String, TranslationBatch>()
    /**
     * Running batch jobs by id; pumpPrefetchQueue starts new work only while its size is below
     * MaxPendingBatches.
     */
    private val pendingBatches = LinkedHashMap<String, Job>()
    /**
     * Retry batches waiting for a slot; pumpPrefetchQueue drains these before any new prefetch
     * batch.
     */
    private val batchQueue = ArrayDeque<TranslationBatch>()
    /**
     * Ids currently in batchQueue, so the same failed batch cannot be queued twice.
     */
    private val queuedBatchIds = HashSet<String>()
    /**
     * Completed by applyBaseConfig or close; the layout snapshot and initial-chapter callbacks
     * wait on it before reading config.
     */
    private val initialReady = CompletableDeferred<Unit>()

    /**
     * Null until applyBaseConfig or enable sets it; enable stores normalized language tags, while
     * updateConfig stores the tags as given and readers normalize them again.
     */
    @Volatile
    private var config: TranslationConfig? = null
    /**
     * Server-side book id used for requests and cache keys; starts as initialBookId and is
     * replaced by the id ensureUploaded returns.
     */
    private var remoteBookId: String = initialBookId
    private var enabled = false
    private var paused = false
    @Volatile
    private var closed = false
    /**
     * Replaced by trimCaches with what the navigator keeps; ensureRetained rejects states for any
     * other chapter.
     */
    @Volatile
    private var cachedChapters: Set<Int> = emptySet()  // 导航器当前保留的章节索引
    /**
     * Bumped by enable, language changes and resets; coroutines capture it and drop their results
     * once it has moved.
     */
    @Volatile
    private var generation = 0L
    /**
     * Bumped on viewport changes, enable, pause and resume; page jobs compare it through
     * isCurrent, but running batches compare only generation, so their results still land after a
     * scroll.
     */
    private var viewportRevision = 0L
    private var pageJob: Job? = null
    /**
     * Cleared on every viewport change, so batches of an old page that have not started are
     * dropped while launched ones run on.
     */
    private var prefetchQueue: TranslationPrefetchQueue? = null
    /**
     * Anchor of the previous viewport for inferring direction; lastAnchorParagraph is also the
     * fallback anchor in selectVisibleWindow.
     */
    private var lastAnchorChapter: Int? = null
    private var lastAnchorParagraph: Int? = null
    private var scrollForward = true

    /**
     * Hooks the controller into the navigator; close sets these callbacks back to null.
     */
    init {
        navigator.onTranslationRetryRequested = ::queueBatchRetry
        navigator.onPrepareInitialTranslationChapter = ::prepareInitialChapter
        navigator.onTranslationViewportSettled = ::onViewportChanged
        // Waits for a base config, then builds on the main thread; a closed or disabled
        // controller, or one without config, answers with a disabled snapshot.
        navigator.onTranslationLayoutSnapshot = {
            initialReady.await()
            withContext(Dispatchers.Main.immediate) {
                val current = config
                if (!closed && enabled && current != null) {
                    buildSnapshot(current)
                } else {
                    NativeTranslationSnapshot(enabled = false)
                }
            }
        }
    }

    /** 启用翻译；离线且本书没有对应缓存时返回 OFFLINE_WITHOUT_CACHE。 */
    suspend fun enable(newConfig: TranslationConfig): BookTranslationEnableResult {
        // Runs first so initialReady completes even when enable fails below.
        applyBaseConfig(newConfig)
        val source = LanguageCodes.normalizeLanguageTag(newConfig.sourceLanguage)
            ?: return BookTranslationEnableResult.FAILED
        val target = LanguageCodes.normalizeLanguageTag(newConfig.targetLanguage)
            ?: return BookTranslationEnableResult.FAILED
        // Identical source and target, or no remote data source, cannot be translated.
        if (source == target || remoteDataSource == null) return BookTranslationEnableResult.FAILED
        // Offline is accepted only when the cache holds any row for this book and language pair;
        // the check uses remoteBookId as it stands before the upload below.
        if (!NetworkChecker.isNetworkAvailable(appContext) &&
            !cache.hasAny(remoteBookId, source, target)
        ) {
            return BookTranslationEnableResult.OFFLINE_WITHOUT_CACHE
        }
        // Generation is captured before the suspending upload; if disable, reset or another enable
        // bumps it meanwhile, this call returns FAILED without touching state.
        val requestGeneration = ++generation
        val bookId = ensureUploaded()
        if (bookId == null || requestGeneration != generation) return BookTranslationEnableResult.FAILED
        remoteBookId = bookId
        config = newConfig.copy(
            sourceLanguage = source,
            targetLanguage = target,
            enabled = true,
        )
        enabled = true
        // The revision bump stops page work started before enabling, and the trim drops states
        // outside the chapters the navigator keeps.
        viewportRevision++
        trimCaches(trimQueues = true)
        // While paused, enable only records the settings; resume publishes and schedules the page.
        if (paused) return BookTranslationEnableResult.SUCCESS
        publishSnapshot()
        // Schedules only when paragraphs are visible; otherwise the next settled viewport does it.
        if (navigator.currentTranslationViewport().visibleParagraphs.isNotEmpty()) scheduleCurrentPage(immediate = true)
        return BookTranslationEnableResult.SUCCESS
    }

    fun isEnabled(): Boolean = enabled

    /** Turns translation off and shows the original text again. */
    fun disable() = reset()

    /** Drops the page job still waiting to run; the next viewport change schedules afresh. */
    fun onStop() {
        pageJob?.cancel()
        pageJob = null
    }

    /** Ends this controller with the view it serves (see [close]). */
    fun release() = close()

    /**
     * Marks closed first so callbacks already running see it, clears state without touching the
     * display, detaches callbacks, releases waiters and closes the cache.
     */
    fun close() {
        closed = true
        resetState(refreshDisplay = false)
        navigator.onTranslationRetryRequested = null
        navigator.onPrepareInitialTranslationChapter = null
        navigator.onTranslationViewportSettled = null
        navigator.onTranslationLayoutSnapshot = null
        // Waiters on initialReady then resume, see closed and return null or a disabled snapshot.
        if (!initialReady.isCompleted) initialReady.complete(Unit)
        cache.close()
    }

    /**
     * Unlike close, also clears the navigator's translated chapters and pushes a disabled
     * snapshot.
     */
    fun reset() {
        resetState(refreshDisplay = true)
    }

    /**
     * Repeated calls return early; when translation is off only the flag is set.
     */
    fun pause() {
        if (paused) return
        paused = true
        if (!enabled) return
        // 作废进行中的计划，仅丢弃未完成（翻译中/失败）的段落状态。
        viewportRevision++
        pageJob?.cancel()
        pageJob = null
        prefetchQueue = null
        batchQueue.clear()
        queuedBatchIds.clear()
        pendingBatches.values.toList().forEach { it.cancel() }
        pendingBatches.clear()
        failedBatches.clear()
        // TRANSLATING and FAILED states refer to batch ids whose jobs and failed entries were just
        // dropped; SUCCESS states stay so resume can show them without new requests.
        paragraphStates.entries.removeAll { isUnsettled(it) }
        visibleStates.entries.removeAll { isUnsettled(it) }
        // Queues are already empty, so only the state maps need trimming.
        trimCaches(trimQueues = false)
    }

    /**
     * Schedules immediately rather than debounced, since no scroll burst needs merging.
     */
    fun resume() {
        if (!paused) return
        paused = false
        if (!enabled) return
        viewportRevision++
        trimCaches(trimQueues = true)
        publishSnapshot()
        scheduleCurrentPage(immediate = true)
    }

    /**
     * Sets config only on the first call; a target that fails to normalize falls back to the raw
     * tag, while an unnormalizable source is stored as null.
     */
    fun applyBaseConfig(newConfig: TranslationConfig) {
        if (config == null) {
            val source = LanguageCodes.normalizeLanguageTag(newConfig.sourceLanguage)
            val target = LanguageCodes.normalizeLanguageTag(newConfig.targetLanguage)
            config = newConfig.copy(
                sourceLanguage = source,
                targetLanguage = target ?: newConfig.targetLanguage,
            )
        }
        if (!initialReady.isCompleted) initialReady.complete(Unit)
    }

    fun updateConfig(newConfig: TranslationConfig) {
        applyBaseConfig(newConfig)
        // Read after applyBaseConfig, so on a first call it already holds values derived from
        // newConfig.
        val previous = config
        val sourceChanged = LanguageCodes.normalizeLanguageTag(previous?.sourceLanguage) !=
            LanguageCodes.normalizeLanguageTag(newConfig.sourceLanguage)
        val targetChanged = LanguageCodes.normalizeLanguageTag(previous?.targetLanguage) !=
            LanguageCodes.normalizeLanguageTag(newConfig.targetLanguage)
        // Stored as given, not normalized; every reader normalizes the tags again.
        config = newConfig
        if (!enabled) return
        // Only non-language settings such as display mode changed, so existing translations stay
        // valid and just need republishing.
        if (!sourceChanged && !targetChanged) {
            publishSnapshot()
            return
        }

        // 语言变化：作废所有在途请求与已有译文，重新调度当前页。
        generation++
        viewportRevision++
        pageJob?.cancel()
        prefetchQueue = null
        batchQueue.clear()
        queuedBatchIds.clear()
        pendingBatches.values.toList().forEach { it.cancel() }
        pendingBatches.clear()
        paragraphStates.clear()
        visibleStates.clear()
        // The navigator's translated chapters are in the old language too, so they are cleared
        // with the states.
        navigator.clearTranslationChapterCache()
        failedBatches.clear()
        publishSnapshot()
        scheduleCurrentPage(immediate = true)
    }

    fun onViewportChanged() {
        if (!enabled) return
        viewportRevision++
        prefetchQueue = null
        // Read before trimming so the visible set and the retained chapters come from the same
        // settled layout.
        val viewport = navigator.currentTranslationViewport()
        trimCaches(trimQueues = true)
        // 与上一次锚点比较，推断翻页方向。
        val visible = viewport.paragraphs.filter { viewport.isVisible(it) }
        // The chapter anchor is the first visible paragraph's chapter, while the paragraph anchor
        // is the smallest visible index.
        val anchorChapter = visible.firstOrNull()?.chapterIndex
        val anchorParagraph = visible.minOfOrNull { it.paragraphIndex }
        val previousChapter = lastAnchorChapter
        val previousParagraph = lastAnchorParagraph
        // A chapter change decides direction first, then a paragraph change; equal anchors keep
        // the last direction. After (3,40), viewing (3,52) is forward and (2,90) is backward.
        if (anchorChapter != null && previousChapter != null && anchorChapter != previousChapter) {
            scrollForward = anchorChapter > previousChapter
        } else if (anchorParagraph != null && previousParagraph != null && anchorParagraph != previousParagraph) {
            scrollForward = anchorParagraph > previousParagraph
        }
        if (anchorChapter != null) lastAnchorChapter = anchorChapter
        if (anchorParagraph != null) lastAnchorParagraph = anchorParagraph
        // Debounced, so rapid page turns collapse into one page job.
        scheduleCurrentPage(immediate = false)
    }

    /**
     * Clears enabled first, which turns publishSnapshot into a no-op while the rest is torn down.
     */
    private fun resetState(refreshDisplay: Boolean) {
        enabled = false
        config = config?.copy(enabled = false)
        generation++
        viewportRevision++
        pageJob?.cancel()
        prefetchQueue = null
        batchQueue.clear()
        queuedBatchIds.clear()
        pendingBatches.values.toList().forEach { it.cancel() }
        pendingBatches.clear()
        pageJob = null
        lastAnchorChapter = null
        lastAnchorParagraph = null
        scrollForward = true
        paragraphStates.clear()
        visibleStates.clear()
        failedBatches.clear()
        // Emptying the retained set makes ensureRetained reject every late state until trimCaches
        // runs again.
        cachedChapters = emptySet()
        if (refreshDisplay) {
            navigator.clearTranslationChapterCache()
            navigator.updateTranslationSnapshot(NativeTranslationSnapshot(enabled = false))
        }
    }

    /**
     * Unsettled means a request is running or has failed, as opposed to SUCCESS.
     */
    private fun isUnsettled(entry: Map.Entry<ParagraphKey, TranslationParagraphState>): Boolean =
        entry.value.status == NativeTranslationStatus.TRANSLATING ||
            entry.value.status == NativeTranslationStatus.FAILED

    /**
     * No-op while paused or before the navigator has restored its initial position; cancelling the
     * previous job means only the latest viewport is worked on.
     */
    private fun scheduleCurrentPage(immediate: Boolean) {
        if (paused || !navigator.isInitialRestoreComplete()) return
        pageJob?.cancel()
        val jobGeneration = generation
        // Both counters are captured at scheduling time, so any bump before the job reaches a
        // check makes it stop.
        val jobRevision = viewportRevision
        pageJob = scope.launch {
            if (!immediate) delay(260L) // 合并快速翻页
            loadCacheAndRequest(jobGeneration, jobRevision)
        }
    }

    /**
     * Selects the window, shows known states, restores cache hits, builds batches, checks the
     * network and hands the batches to the prefetch queue; isCurrent is checked after every
     * suspension.
     */
    private suspend fun loadCacheAndRequest(expectedGeneration: Long, expectedViewportRevision: Long) {
        val snapshot = config ?: return
        val sourceLanguage = LanguageCodes.normalizeLanguageTag(snapshot.sourceLanguage) ?: return
        val targetLanguage = LanguageCodes.normalizeLanguageTag(snapshot.targetLanguage) ?: return
        if (sourceLanguage == targetLanguage) return
        val viewport = navigator.currentTranslationViewport()
        // Direction and anchor are read before switching dispatcher so the background work uses
        // one consistent pair.
        val forward = scrollForward
        val anchor = lastAnchorParagraph
        val current = withContext(Dispatchers.Default) {
            selectPrefetchWindow(selectVisibleWindow(viewport, forward, anchor))
        }
        if (current.isEmpty() || !isCurrent(expectedGeneration, expectedViewportRevision)) return
        // States already known for paragraphs that scrolled into view are shown before any cache
        // I/O.
        val materialized = materializeVisibleStates(viewport)
        if (materialized) publishSnapshot()

        val candidates = withContext(Dispatchers.Default) {
            current.mapNotNull { paragraph -> cacheCandidate(paragraph) }
        }
        if (!isCurrent(expectedGeneration, expectedViewportRevision)) return

        val cached = LinkedHashMap<BookTranslationCacheLookup, CachedBookTranslation>()
        // Lookups go in chunks of MaxCacheLookupItems; results from every chunk accumulate in one
        // map.
        candidates.chunked(MaxCacheLookupItems).forEach { chunk ->
            cached.putAll(
                cache.getAll(remoteBookId, sourceLanguage, targetLanguage, chunk.map { it.lookup }),
            )
        }
        val hits = withContext(Dispatchers.Default) {
            restoreCachedStates(candidates, cached)
        }
        if (!isCurrent(expectedGeneration, expectedViewportRevision)) return

        var changed = false
        val visibleKeys = viewport.paragraphs.asSequence()
            .filter { viewport.isVisible(it) }
            .mapTo(HashSet()) { ParagraphKey(it.chapterIndex, it.paragraphIndex) }
        // Hits outside retained chapters are dropped; off-screen hits are stored but do not
        // trigger a publish.
        hits.forEach { (key, state) ->
            if (!ensureRetained(key)) return@forEach
            paragraphStates[key] = state
            if (key in visibleKeys) {
                visibleStates[key] = state
                changed = true
            }
        }
        if (changed) publishSnapshot()

        // buildBatches skips paragraphs that now have a state, including the cache hits just
        // stored.
        val currentBatches = withContext(Dispatchers.Default) { buildBatches(current) }
        if (!isCurrent(expectedGeneration, expectedViewportRevision) || currentBatches.isEmpty()) return
        // Offline: cache hits stay shown, the callback is told, and no batch is queued.
        if (!NetworkChecker.isNetworkAvailable(appContext)) {
            onNetworkUnavailable()
            return
        }
        // Replacing the queue discards batches of any earlier page that had not started.
        prefetchQueue = TranslationPrefetchQueue(
            sourceLanguage = sourceLanguage,
            targetLanguage = targetLanguage,
            bookId = remoteBookId,
            viewportRevision = expectedViewportRevision,
            originVisibleKeys = current.asSequence()
                .filter { viewport.isVisible(it) }
                .mapTo(HashSet()) { ParagraphKey(it.chapterIndex, it.paragraphIndex) },
            batches = ArrayDeque(currentBatches),
        )
        pumpPrefetchQueue()
    }

    /**
     * Returns null for paragraphs with nothing to translate; because the hash covers the plan,
     * changed text or formatting misses the cache.
     */
    private suspend fun cacheCandidate(paragraph: TranslationParagraph): CacheCandidate? {
        val plan = buildParagraphPlan(paragraph)
        if (!plan.hasTranslatableText || plan.requestText.isEmpty()) return null
        return CacheCandidate(
            key = ParagraphKey(paragraph.chapterIndex, paragraph.paragraphIndex),
            paragraph = paragraph,
            lookup = BookTranslationCacheLookup(
                cfi = paragraph.locationKey,
                sourceHash = cacheSourceHash(plan),
            ),
        )
    }

    /**
     * A row whose stored reply no longer parses against the current plan is dropped here, so the
     * paragraph is requested again.
     */
    private suspend fun restoreCachedStates(
        candidates: List<CacheCandidate>,
        cached: Map<BookTranslationCacheLookup, CachedBookTranslation>,
    ): List<Pair<ParagraphKey, TranslationParagraphState>> {
        return candidates.mapNotNull { candidate ->
            val hit = cached[candidate.lookup] ?: return@mapNotNull null
            val translation = restoreCachedTranslation(candidate.paragraph, hit) ?: return@mapNotNull null
            candidate.key to TranslationParagraphState(
                candidate.key.chapterIndex,
                candidate.key.paragraphIndex,
                NativeTranslationStatus.SUCCESS,
                translation.text,
                translation.formatSpans,
                translation.translatedTable,
            )
        }
    }

    /**
     * The plan is rebuilt because parsing needs its bindings to map markers back to formats.
     */
    private suspend fun restoreCachedTranslation(
        paragraph: TranslationParagraph,
        cached: CachedBookTranslation,
    ): TranslatedParagraph? {
        val plan = buildParagraphPlan(paragraph)
        return parseTaggedTranslation(plan, cached.taggedTranslation)
    }

    /**
     * Lets the navigator fetch cached translations of a chapter before showing it; returns
     * requestedSnapshot carrying those paragraphs, or null when closed, when config does not
     * match, when languages are equal or when no book id is known.
     */
    private suspend fun prepareInitialChapter(
        paragraphs: List<TranslationParagraph>,
        requestedSnapshot: NativeTranslationSnapshot,
    ): NativeTranslationSnapshot? {
        initialReady.await()
        if (closed) return null
        val current = config ?: return null
        val requestGeneration = generation
        val sourceLanguage = LanguageCodes.normalizeLanguageTag(current.sourceLanguage) ?: return null
        val targetLanguage = LanguageCodes.normalizeLanguageTag(current.targetLanguage) ?: return null
        if (!matchesSnapshot(current, requestedSnapshot) || sourceLanguage == targetLanguage || remoteBookId.isBlank()) {
            return null
        }
        val startedAt = SystemClock.elapsedRealtime()
        // Paragraphs marked skipTranslation are not looked up.
        val candidates = paragraphs.filter { !it.skipTranslation }
        val cached = LinkedHashMap<BookTranslationCacheLookup, CachedBookTranslation>()
        try {
            // Looks rows up by location only and checks the hash below; a failed lookup is logged
            // and the method continues with whatever loaded.
            candidates.chunked(MaxCacheLookupItems).forEach { chunk ->
                cached.putAll(
                    cache.getAllForLocations(
                        remoteBookId,
                        sourceLanguage,
                        targetLanguage,
                        chunk.map { it.locationKey },
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so the broad Throwable catch below does not swallow the caller's
            // cancellation.
            throw e
        } catch (e: Throwable) {
            ReaderLogger.error("BookTranslation", "load initial translation cache failed", e)
        }
        val cacheLoadMs = SystemClock.elapsedRealtime() - startedAt
        val latest = config ?: return null
        // Re-checked after the I/O, since a reset or config change could have happened meanwhile.
        if (closed || generation != requestGeneration || !matchesSnapshot(latest, requestedSnapshot)) return null
        val cachedCfis = cached.keys.mapTo(HashSet()) { it.cfi }
        val states = ArrayList<TranslationParagraphState>()
        var hashNanos = 0L
        for (paragraph in candidates) {
            // Paragraphs with no row at their location are skipped before the costlier plan and
            // hash.
            if (paragraph.locationKey !in cachedCfis) continue
            val plan = buildParagraphPlan(paragraph)
            if (!plan.hasTranslatableText) continue
            val hashStartedAt = SystemClock.elapsedRealtimeNanos()
            val sourceHash = cacheSourceHash(plan)
            hashNanos += SystemClock.elapsedRealtimeNanos() - hashStartedAt
            // A row at the same location but built from different text or formatting has another
            // hash and is ignored.
            val hit = cached[BookTranslationCacheLookup(cfi = paragraph.locationKey, sourceHash = sourceHash)] ?: continue
            val translation = parseTaggedTranslation(plan, hit.taggedTranslation) ?: continue
            val key = ParagraphKey(paragraph.chapterIndex, paragraph.paragraphIndex)
            states += TranslationParagraphState(
                key.chapterIndex,
                key.paragraphIndex,
                NativeTranslationStatus.SUCCESS,
                translation.text,
                translation.formatSpans,
                translation.translatedTable,
            )
        }
        // Final check on the main thread; these states go only into the returned snapshot, not
        // into paragraphStates.
        return withContext(Dispatchers.Main.immediate) {
            val latestConfig = config
            if (closed || generation != requestGeneration || latestConfig == null ||
                !matchesSnapshot(latestConfig, requestedSnapshot)
            ) {
                null
            } else {
                requestedSnapshot.copy(
                    paragraphs = states.associateBy {
                        NativeTranslationSnapshot.packKey(it.chapterIndex, it.paragraphIndex)
                    },
                )
            }
        }
    }

    /**
     * Fills free slots up to MaxPendingBatches, taking queued retries first with the current
     * viewportRevision, then the next prefetch batch under a fresh UUID; an empty prefetch queue
     * is cleared. Each batch job calls this again when its attempt ends.
     */
    private fun pumpPrefetchQueue() {
        if (!enabled || paused) return
        while (pendingBatches.size < MaxPendingBatches) {
            val retry = batchQueue.pollFirst()
            if (retry != null) {
                queuedBatchIds -= retry.id
                launchBatch(retry.copy(viewportRevision = viewportRevision), generation)
                continue
            }
            val queue = prefetchQueue ?: return
            val chunks = queue.batches.pollFirst() ?: run {
                prefetchQueue = null
                return
            }
            val batchId = UUID.randomUUID().toString()
            launchBatch(TranslationBatch(
                id = batchId,
                sourceLanguage = queue.sourceLanguage,
                targetLanguage = queue.targetLanguage,
                bookId = queue.bookId,
                viewportRevision = queue.viewportRevision,
                originVisibleKeys = queue.originVisibleKeys,
                chunks = chunks,
            ), generation)
        }
    }

    /**
     * Marks the batch's paragraphs TRANSLATING under its id, publishes if any is visible now, then
     * runs the attempt and records failed chunks.
     */
    private fun launchBatch(batch: TranslationBatch, expectedGeneration: Long) {
        val originVisible = currentVisibleKeys()
        var changed = false
        batch.chunks.map { it.key }.distinct().forEach { key ->
            if (!ensureRetained(key)) return@forEach
            val state = TranslationParagraphState(
                key.chapterIndex,
                key.paragraphIndex,
                NativeTranslationStatus.TRANSLATING,
                batchId = batch.id,
            )
            paragraphStates[key] = state
            if (key in originVisible) {
                visibleStates[key] = state
                changed = true
            }
        }
        if (changed) publishSnapshot()
        val job = scope.launch {
            val failed = executeBatchAttempt(batch, expectedGeneration)
            if (!failed.isNullOrEmpty()) markBatchFailed(batch.copy(chunks = failed), expectedGeneration)
            pumpPrefetchQueue()
        }
        pendingBatches[batch.id] = job
        // remove(key, value) deletes only this job's entry, so a later retry registered under the
        // same id is not removed by this completion.
        job.invokeOnCompletion { pendingBatches.remove(batch.id, job) }
    }

    /**
     * Returns every chunk when the call fails or has no data, null when the result has gone stale,
     * and otherwise the chunks whose reply was missing or did not parse.
     */
    private suspend fun executeBatchAttempt(batch: TranslationBatch, expectedGeneration: Long): List<TextChunk>? {
        val request = BookTranslationRequest(
            bookId = batch.bookId,
            bookFileType = format.apiValue,
            bookLang = batch.sourceLanguage,
            toLang = batch.targetLanguage,
            paragraphs = batch.chunks.map {
                BookTranslationRequestParagraph(cfi = it.locationKey, text = it.text)
            },
        )
        val response = when (val result = remoteDataSource?.translate(request)) {
            is Result.Success -> result.data ?: return batch.chunks
            else -> return batch.chunks
        }

        // Staleness is checked after the network call and again after parsing, since either
        // suspension can span a reset or language change.
        if (!enabled || paused || generation != expectedGeneration) return null
        val parsed = withContext(Dispatchers.Default) { buildParsedBatch(response, batch) }

        if (!enabled || paused || closed || generation != expectedGeneration) return null
        val visibleNow = currentVisibleKeys()
        var changed = false
        parsed.states.forEach { (key, state) ->
            if (!ensureRetained(key)) return@forEach
            paragraphStates[key] = state
            if (key in visibleNow) {
                visibleStates[key] = state
                changed = true
            }
        }
        if (parsed.failedChunks.isNotEmpty() || parsed.unexpectedResponseCount > 0) {
            ReaderLogger.warn(
                "BookTranslation",
                "translate response mismatch: failed=${parsed.failedChunks.size}, unexpected=${parsed.unexpectedResponseCount}",
            )
        }
        if (enabled && !paused && generation == expectedGeneration && changed) {
            publishSnapshot()
        }
        // Rows are written only for paragraphs that parsed, under the book id and languages
        // captured when the batch was built, including those whose state was not kept because
        // their chapter was trimmed.
        parsed.cacheWrites.forEach { write ->
            cache.put(
                batch.bookId,
                batch.sourceLanguage,
                batch.targetLanguage,
                write.cfi,
                write.sourceHash,
                write.taggedTranslation,
            )
        }
        return parsed.failedChunks
    }

    private suspend fun buildParsedBatch(
        response: BookTranslationResponse,
        batch: TranslationBatch,
    ): ParsedBatch {
        // associateBy keeps the last item when the reply repeats a cfi.
        val responses = response.paragraphs.associateBy { it.cfi }
        val chunksByCfi = batch.chunks.associateBy { it.locationKey }
        val states = LinkedHashMap<ParagraphKey, TranslationParagraphState>()
        val cacheWrites = ArrayList<CacheWrite>()
        val failedChunks = ArrayList<TextChunk>()
        var unexpectedCount = 0

        // Reply items matching no chunk are only counted for the warning log.
        responses.forEach { (cfi, _) ->
            if (chunksByCfi[cfi] == null) unexpectedCount++
        }

        batch.chunks.forEach { chunk ->
            val item = responses[chunk.locationKey]
            if (item == null) {
                failedChunks += chunk
                return@forEach
            }
            // The plan is rebuilt from the paragraph so parsing uses the same bindings the request
            // text was made from.
            val plan = buildParagraphPlan(chunk.paragraph)
            val translation = parseTaggedTranslation(plan, item.translation)
            if (translation == null) {
                failedChunks += chunk
                return@forEach
            }
            states[chunk.key] = TranslationParagraphState(
                chunk.key.chapterIndex,
                chunk.key.paragraphIndex,
                NativeTranslationStatus.SUCCESS,
                translation.text,
                translation.formatSpans,
                translation.translatedTable,
                batch.id,
            )
            // The hash comes from the same plan, so a later lookup for unchanged text finds this
            // row.
            cacheWrites += CacheWrite(
                cfi = chunk.locationKey,
                sourceHash = cacheSourceHash(plan),
                taggedTranslation = translation.taggedTranslation,
            )
        }
        return ParsedBatch(
            states = states,
            cacheWrites = cacheWrites,
            failedChunks = failedChunks,
            unexpectedResponseCount = unexpectedCount,
        )
    }

    /**
     * Dropped when stale; only chunks in retained chapters are kept, and storing under the batch
     * id lets a retry that fails again replace its own entry.
     */
    private fun markBatchFailed(batch: TranslationBatch, expectedGeneration: Long) {
        if (!enabled || paused || generation != expectedGeneration) return
        val chunks = batch.chunks.filter { ensureRetained(it.key) }
        if (chunks.isEmpty()) return
        // 保留失败批次，供导航器请求重试。
        failedBatches[batch.id] = batch.copy(chunks = chunks)
        val visible = currentVisibleKeys()
        var changed = false
        chunks.map { it.key }.distinct().forEach { key ->
            val state = TranslationParagraphState(
                key.chapterIndex,
                key.paragraphIndex,
                NativeTranslationStatus.FAILED,
                batchId = batch.id,
            )
            paragraphStates[key] = state
            if (key in visible) {
                visibleStates[key] = state
                changed = true
            }
        }
        if (changed) publishSnapshot()
    }

    /**
     * Ignores unknown ids and batches that are already running or queued; the failed entry stays
     * in failedBatches while the retry runs.
     */
    private fun queueBatchRetry(batchId: String) {
        val batch = failedBatches[batchId] ?: return
        if (!enabled || paused || pendingBatches.containsKey(batchId)) return
        if (!queuedBatchIds.add(batchId)) return
        batchQueue.addLast(batch)
        pumpPrefetchQueue()
    }

    /**
     * States are accepted only for chapters the navigator still keeps.
     */
    private fun ensureRetained(key: ParagraphKey): Boolean =
        key.chapterIndex in cachedChapters

    /**
     * The navigator decides which chapters stay; states elsewhere are removed, and with trimQueues
     * failed and queued batches with no retained chunk are dropped and queuedBatchIds is synced to
     * the queue.
     */
    private fun trimCaches(trimQueues: Boolean) {
        val retained = navigator.trimTranslationChapterCache()
        cachedChapters = retained
        paragraphStates.entries.removeIf { it.key.chapterIndex !in retained }
        visibleStates.entries.removeIf { it.key.chapterIndex !in retained }
        if (!trimQueues) return
        failedBatches.filterValues { batch -> batch.chunks.none { it.key.chapterIndex in retained } }
            .keys
            .forEach { failedBatches.remove(it) }
        batchQueue.retainAll { batch -> batch.chunks.any { it.key.chapterIndex in retained } }
        queuedBatchIds.retainAll(batchQueue.mapTo(HashSet()) { it.id })
    }

    /**
     * Copies known states of visible paragraphs into visibleStates; the equality check keeps the
     * return value false when nothing new appears, which avoids a needless publish.
     */
    private fun materializeVisibleStates(viewport: NativeTranslationViewport): Boolean {
        var changed = false
        viewport.paragraphs.asSequence().filter { viewport.isVisible(it) }.forEach { paragraph ->
            val key = ParagraphKey(paragraph.chapterIndex, paragraph.paragraphIndex)
            val state = paragraphStates[key] ?: return@forEach
            if (visibleStates[key] == state) return@forEach
            visibleStates[key] = state
            changed = true
        }
        return changed
    }

    /**
     * Any display mode other than BILINGUAL maps to TRANSLATION_ONLY, and states are filtered by
     * retained chapters once more.
     */
    private fun buildSnapshot(currentConfig: TranslationConfig): NativeTranslationSnapshot {
        val displayMode = if (currentConfig.displayMode == TranslationDisplayMode.BILINGUAL) {
            NativeTranslationDisplayMode.BILINGUAL
        } else {
            NativeTranslationDisplayMode.TRANSLATION_ONLY
        }
        val snapshotStates = visibleStates.values.asSequence()
            .filter { it.chapterIndex in cachedChapters }
            .associateBy { NativeTranslationSnapshot.packKey(it.chapterIndex, it.paragraphIndex) }
        return NativeTranslationSnapshot(
            enabled = true,
            displayMode = displayMode,
            targetLanguage = LanguageCodes.normalizeLanguageTag(currentConfig.targetLanguage),
            paragraphs = snapshotStates,
            sourceLanguage = LanguageCodes.normalizeLanguageTag(currentConfig.sourceLanguage),
        )
    }

    private fun publishSnapshot() {
        if (!enabled) return
        val snapshotConfig = config ?: return
        navigator.updateTranslationSnapshot(buildSnapshot(snapshotConfig))
    }

    /**
     * Empty while paused, so state updates made then do not enter visibleStates.
     */
    private fun currentVisibleKeys(): Set<ParagraphKey> {
        if (paused) return emptySet()
        val viewport = navigator.currentTranslationViewport()
        return viewport.paragraphs.asSequence()
            .filter { viewport.isVisible(it) }
            .mapTo(HashSet()) { ParagraphKey(it.chapterIndex, it.paragraphIndex) }
    }

    /**
     * A page job is current only while enabled, not paused, not closed and both counters are
     * unchanged since it was scheduled.
     */
    private fun isCurrent(expectedGeneration: Long, expectedViewportRevision: Long): Boolean {
        return enabled && !paused && !closed && generation == expectedGeneration &&
            viewportRevision == expectedViewportRevision
    }

    /**
     * The requested snapshot carries normalized tags, so the config's tags are normalized before
     * comparing; display mode counts only as bilingual or not.
     */
    private fun matchesSnapshot(current: TranslationConfig, requested: NativeTranslationSnapshot): Boolean {
        return current.enabled && requested.enabled &&
            LanguageCodes.normalizeLanguageTag(current.sourceLanguage) == requested.sourceLanguage &&
            LanguageCodes.normalizeLanguageTag(current.targetLanguage) == requested.targetLanguage &&
            (current.displayMode == TranslationDisplayMode.BILINGUAL) ==
            (requested.displayMode == NativeTranslationDisplayMode.BILINGUAL)
    }

    /**
     * The binding list's string form is part of the hashed input, so a formatting change yields a
     * different key even for identical text.
     */
    private fun cacheSourceHash(plan: ParagraphPlan): String =
        BookTranslationCache.sha256Hex("9:${plan.requestText}:${plan.bindings}")

    /**
     * A quick filter run before plans are built: true when any letter or digit lies outside code
     * or protected spans.
     */
    private fun shouldTranslate(paragraph: TranslationParagraph): Boolean {
        if (paragraph.skipTranslation) return false
        // For tables only the cell text counts: any letter or digit in any part.
        paragraph.table?.let { table ->
            return table.parts.any { part -> part.text.any { it.isLetterOrDigit() } }
        }
        val prepared = buildPreparedText(paragraph.text)
        // Text that still contains these markers after image tags are removed is not sent.
        if (prepared.text.contains("<rdy-table") || prepared.text.contains("<rdy-svg")) return false
        // 只要存在一个不受保护格式覆盖的字母或数字，就需要翻译。
        return prepared.text.indices.any { index ->
            if (!prepared.text[index].isLetterOrDigit()) return@any false
            // Offsets are mapped back because format spans use source offsets, not prepared-text
            // offsets.
            val sourceOffset = prepared.mapToSourceOffset(index)
            val span = paragraph.formatSpans.firstOrNull {
                it.start <= sourceOffset && sourceOffset < it.endExclusive
            }
            val style = span?.inlineStyle
            style == null || (!style.isCode && !style.isTranslationProtected)
        }
    }

    /**
     * Visible paragraphs in index order, then off-screen ones in the scroll direction. With
     * visible 10 to 12 and off-screen 5, 13 and 14, forward gives 10, 11, 12, 13, 14 and backward
     * gives 10, 11, 12, 5.
     */
    private suspend fun selectVisibleWindow(
        viewport: NativeTranslationViewport,
        forward: Boolean,
        lastAnchor: Int?,
    ): List<TranslationParagraph> {
        val paragraphs = viewport.paragraphs
        if (paragraphs.isEmpty()) return emptyList()
        val translatable = paragraphs.filter { paragraph ->
            coroutineContext.ensureActive()
            shouldTranslate(paragraph)
        }
        val visible = translatable.filter { viewport.isVisible(it) }.sortedBy { it.paragraphIndex }
        val visibleIndexes = visible.mapTo(HashSet()) { it.paragraphIndex }
        val offscreen = translatable.filter { it.paragraphIndex !in visibleIndexes }
        // With nothing visible, the last anchor is used, then the first off-screen paragraph, then
        // 0.
        val anchor = visible.minOfOrNull { it.paragraphIndex }
            ?: lastAnchor
            ?: offscreen.firstOrNull()?.paragraphIndex
            ?: 0
        val ahead = if (forward) {
            offscreen.filter { it.paragraphIndex > anchor }.sortedBy { it.paragraphIndex }
        } else {
            offscreen.filter { it.paragraphIndex < anchor }.sortedByDescending { it.paragraphIndex }
        }
        return (visible + ahead).distinctBy { it.paragraphIndex }
    }

    /**
     * Takes paragraphs in order until about 6000 request characters; the first is always taken,
     * however long. Lengths 4000 then 3000 select only the first, since 4000 + 3000 exceeds 6000.
     */
    private suspend fun selectPrefetchWindow(paragraphs: List<TranslationParagraph>): List<TranslationParagraph> {
        val selected = ArrayList<TranslationParagraph>()
        var characters = 0
        for (paragraph in paragraphs) {
            coroutineContext.ensureActive()
            val plan = buildParagraphPlan(paragraph)
            if (!plan.hasTranslatableText || plan.requestText.isEmpty()) continue
            if (selected.isNotEmpty() && plan.requestText.length + characters > 6000) return selected
            selected += paragraph
            characters += plan.requestText.length
            if (characters >= 6000) return selected
        }
        return selected
    }

    /**
     * Groups paragraphs with no state yet into batches of at most MaxBatchItems items and about
     * 1000 characters. Lengths 600, 500 and 300 give two batches, [600] and [500, 300], since 600
     * + 500 exceeds 1000.
     */
    private suspend fun buildBatches(paragraphs: List<TranslationParagraph>): List<List<TextChunk>> {
        val batches = ArrayList<List<TextChunk>>()
        var current = ArrayList<TextChunk>(MaxBatchItems)
        var characters = 0

        // Sorting by chapter and paragraph puts backward look-ahead, which arrives in descending
        // order, back into reading order inside each batch.
        fun flush() {
            if (current.isEmpty()) return
            batches.add(
                current.sortedWith(
                    compareBy<TextChunk> { it.paragraph.chapterIndex }.thenBy { it.paragraph.paragraphIndex },
                ),
            )
            current = ArrayList(MaxBatchItems)
            characters = 0
        }

        for (paragraph in paragraphs) {
            coroutineContext.ensureActive()
            val key = ParagraphKey(paragraph.chapterIndex, paragraph.paragraphIndex)
            val status = paragraphStates[key]?.status
            if (status == NativeTranslationStatus.SUCCESS ||
                status == NativeTranslationStatus.TRANSLATING ||
                status == NativeTranslationStatus.FAILED
            ) {
                continue
            }
            val plan = buildParagraphPlan(paragraph)
            if (!plan.hasTranslatableText || plan.requestText.isEmpty()) continue
            if (current.isNotEmpty() &&
                (current.size >= MaxBatchItems || characters + plan.requestText.length > 1000)
            ) {
                flush()
            }
            current.add(TextChunk(key, paragraph, plan.requestText, paragraph.locationKey))
            characters += plan.requestText.length
            if (current.size >= MaxBatchItems || characters >= 1000) flush()
        }
        flush()
        return batches
    }

    /**
     * Table paragraphs wrap each part in its own marker; other text is split into runs of equal
     * formatting, where formatted runs get markers and protected runs are sent empty.
     */
    private suspend fun buildParagraphPlan(paragraph: TranslationParagraph): ParagraphPlan {
        val context = coroutineContext
        context.ensureActive()
        paragraph.table?.let { table ->
            val text = buildString {
                table.parts.forEachIndexed { index, part ->
                    if (index > 0) append('\n')
                    append(openingTag(index))
                    append(part.text)
                    append(closingTag(index))
                }
            }
            val bindings = table.parts.mapIndexed { index, part ->
                FormatBinding(index, FormatMode.TRANSLATE_CONTENT, part.text, null, index)
            }
            return ParagraphPlan(text, bindings, table.parts.any { part -> part.text.any { it.isLetterOrDigit() } }, table)
        }
        val rows = buildPreparedText(paragraph.text)
        // Empty text gives an empty plan, which every caller skips.
        if (rows.text.isEmpty()) {
            return ParagraphPlan("", emptyList(), false)
        }
        // 去掉区间后的格式副本，用于判断相邻文本是否属于同一格式。
        val spans = paragraph.formatSpans.map { span ->
            span.copy(
                start = 0,
                endExclusive = 0,
                inlineStyle = span.inlineStyle?.copy(chapterPosStart = 0, chapterPosEnd = 0),
                link = span.link?.copy(chapterPosStart = 0, chapterPosEnd = 0),
            )
        }
        // Finds the first source span covering the offset and returns its stripped copy, so two
        // spans differing only in position compare equal.
        fun spanAt(sourceOffset: Int): FormatSpan? {
            val index = paragraph.formatSpans.indexOfFirst {
                sourceOffset >= it.start && sourceOffset < it.endExclusive
            }
            return spans.getOrNull(index)
        }
        val parts = ArrayList<RawTextPart>()
        var partStart = 0
        var partSpan = spanAt(rows.mapToSourceOffset(0))
        for (index in 1 until rows.text.length) {
            // Long paragraphs check for cancellation every 1024 characters.
            if (index % 1024 == 0) context.ensureActive()
            val candidate = spanAt(rows.mapToSourceOffset(index))
            if (candidate != partSpan) {
                parts += RawTextPart(partStart, index, partSpan)
                partStart = index
                partSpan = candidate
            }
        }
        parts += RawTextPart(partStart, rows.text.length, partSpan)
        val output = StringBuilder(rows.text.length)
        var hasTranslatableText = false
        val bindings = ArrayList<FormatBinding>(parts.size)

        // For "Hello world" with a bold span over "world", the output is "Hello
        // [[FMT_0]]world[[/FMT_0]]"; if that span were code, the output would be "Hello
        // [[FMT_0]][[/FMT_0]]" with binding 0 set to RESTORE_SOURCE.
        parts.forEach { part ->
            val partText = rows.text.substring(part.start, part.end)
            val span = part.span
            if (span == null) {
                output.append(partText)
                if (partText.any { it.isLetterOrDigit() }) hasTranslatableText = true
                return@forEach
            }
            val id = bindings.size
            val protect = span.inlineStyle?.let { it.isCode || it.isTranslationProtected } == true
            val mode = if (protect) FormatMode.RESTORE_SOURCE else FormatMode.TRANSLATE_CONTENT
            output.append(openingTag(id))
            if (!protect) {
                output.append(partText)
                if (partText.any { it.isLetterOrDigit() }) hasTranslatableText = true
            }
            output.append(closingTag(id))
            bindings += FormatBinding(id, mode, partText, span)
        }
        return ParagraphPlan(output.toString(), bindings, hasTranslatableText)
    }

    /**
     * For "ab<img x>cd" the text becomes "ab cd" with offsets [0,1,2,9,10] and sourceLength 11.
     */
    private fun buildPreparedText(source: String): PreparedTranslationText {
        if (!IMAGE_TAG_PATTERN.containsMatchIn(source)) {
            return PreparedTranslationText(text = source, sourceOffsets = null, sourceLength = source.length)
        }
        val text = StringBuilder(source.length)
        // Sized to the source, which always suffices, since each removed tag is at least five
        // characters and adds at most one space.
        val offsets = IntArray(source.length)
        var cursor = 0
        var mapped = 0
        IMAGE_TAG_PATTERN.findAll(source).forEach { match ->
            while (cursor < match.range.first) {
                text.append(source[cursor])
                offsets[mapped++] = cursor
                cursor++
            }
            cursor = match.range.last + 1
            // A space goes in only between two non-space characters so neighbouring words do not
            // fuse; its offset points at the tag's start.
            if (text.isNotEmpty() && !text.last().isWhitespace() && cursor < source.length && !source[cursor].isWhitespace()) {
                text.append(' ')
                offsets[mapped++] = match.range.first
            }
        }
        while (cursor < source.length) {
            text.append(source[cursor])
            offsets[mapped++] = cursor
            cursor++
        }
        return PreparedTranslationText(
            text = text.toString(),
            sourceOffsets = offsets.copyOf(mapped),
            sourceLength = source.length,
        )
    }

    /**
     * Returns null on any marker mismatch: markers without bindings, stray partial markers,
     * unknown ids, repeated opens or closes, wrong nesting, unclosed markers or ids missing from
     * the reply.
     */
    private fun parseTaggedTranslation(plan: ParagraphPlan, taggedTranslation: String): TranslatedParagraph? {
        if (plan.bindings.isEmpty()) {
            if (taggedTranslation.contains("[[FMT_") || taggedTranslation.contains("[[/FMT_")) return null
            return TranslatedParagraph(taggedTranslation, emptyList(), taggedTranslation)
        }
        val bindingsById = plan.bindings.associateBy { it.id }
        val opened = HashSet<Int>(plan.bindings.size)
        val closedIds = HashSet<Int>(plan.bindings.size)
        val stack = ArrayDeque<OpenBinding>()
        val translatedText = StringBuilder()
        val spans = ArrayList<FormatSpan>()
        val contents = HashMap<Int, String>(plan.bindings.size)
        var cursor = 0

        for (match in FORMAT_TAG_PATTERN.findAll(taggedTranslation)) {
            val plain = taggedTranslation.substring(cursor, match.range.first)
            // Plain text still holding a marker prefix means a malformed marker the pattern did
            // not match.
            if (plain.contains("[[FMT_") || plain.contains("[[/FMT_")) return null
            // 受保护格式内部的译文被丢弃，闭合时还原原文。
            if (stack.none { it.binding.mode == FormatMode.RESTORE_SOURCE }) translatedText.append(plain)
            val closing = match.groupValues[1].isNotEmpty()
            val id = match.groupValues[2].toIntOrNull() ?: return null
            val binding = bindingsById[id] ?: return null

            if (!closing) {
                if (!opened.add(id)) return null
                stack.addLast(OpenBinding(binding, translatedText.length))
            } else {
                val open = stack.pollLast() ?: return null
                if (open.binding.id != id || !closedIds.add(id)) return null
                // Only the outermost protected marker appends its original text, because output
                // inside protected markers is discarded anyway.
                if (binding.mode == FormatMode.RESTORE_SOURCE &&
                    stack.none { it.binding.mode == FormatMode.RESTORE_SOURCE }
                ) {
                    translatedText.append(binding.sourceText)
                }
                val start = open.outputStart
                val end = translatedText.length
                // Content per id is kept for rebuilding table parts below.
                contents[id] = translatedText.substring(start, end)
                val format = binding.format
                // Empty runs yield no span.
                if (format != null && start < end) {
                    spans += format.copy(
                        start = start,
                        endExclusive = end,
                        inlineStyle = format.inlineStyle?.copy(chapterPosStart = start, chapterPosEnd = end),
                        link = format.link?.copy(chapterPosStart = start, chapterPosEnd = end),
                    )
                }
            }
            cursor = match.range.last + 1
        }
        val tail = taggedTranslation.substring(cursor)
        if (tail.contains("[[FMT_") || tail.contains("[[/FMT_")) return null
        if (stack.none { it.binding.mode == FormatMode.RESTORE_SOURCE }) translatedText.append(tail)
        // Every binding must be opened and closed exactly once, with nothing left open.
        if (stack.isNotEmpty() || opened.size != plan.bindings.size || closedIds.size != plan.bindings.size ||
            contents.size != plan.bindings.size
        ) {
            return null
        }
        // Each table part's text joins the contents of the bindings carrying its index, in id
        // order.
        val translatedParts = plan.table?.parts?.indices?.map { partIndex ->
            plan.bindings.asSequence()
                .filter { it.tablePartIndex == partIndex }
                .sortedBy { it.id }
                .joinToString("") { contents[it.id] ?: "" }
        } ?: emptyList()
        // Reply text like "Bonjour [[FMT_0]]monde[[/FMT_0]]" gives "Bonjour monde" with a span at
        // 8 to 13.
        val builtFormatSpans = mergeAdjacentSpans(spans.sortedBy { it.start })
        val translatedTable = plan.table?.applyTranslations(translatedParts)
        return TranslatedParagraph(translatedText.toString(), builtFormatSpans, taggedTranslation, translatedTable)
    }

    /**
     * Joins touching spans whose style and link match apart from positions; bold spans at 0 to 5
     * and 5 to 9 become one span from 0 to 9. Input must be sorted by start.
     */
    private fun mergeAdjacentSpans(spans: List<FormatSpan>): List<FormatSpan> {
        if (spans.size < 2) return spans
        val merged = ArrayList<FormatSpan>(spans.size)
        spans.forEach { span ->
            val last = merged.lastOrNull()
            val sameStyle = last?.inlineStyle?.copy(chapterPosStart = 0, chapterPosEnd = 0) == span.inlineStyle?.copy(chapterPosStart = 0, chapterPosEnd = 0)
            val sameLink = last?.link?.copy(chapterPosStart = 0, chapterPosEnd = 0) == span.link?.copy(chapterPosStart = 0, chapterPosEnd = 0)
            if (last != null && last.endExclusive == span.start && sameStyle && sameLink) {
                merged[merged.lastIndex] = last.copy(
                    endExclusive = span.endExclusive,
                    inlineStyle = last.inlineStyle?.copy(chapterPosEnd = span.endExclusive),
                    link = last.link?.copy(chapterPosEnd = span.endExclusive),
                )
            } else {
                merged += span
            }
        }
        return merged
    }

    /**
     * Marker syntax must stay in step with FORMAT_TAG_PATTERN and with the prefix checks in
     * parseTaggedTranslation.
     */
    private fun openingTag(id: Int): String = "[[FMT_$id]]"

    private fun closingTag(id: Int): String = "[[/FMT_$id]]"

    companion object {
        private const val MaxBatchItems = 50
        /**
         * Cap on running batch jobs checked by pumpPrefetchQueue.
         */
        private const val MaxPendingBatches = 3
        private const val MaxCacheLookupItems = 400
        /**
         * Case-insensitive match of an img tag up to its first closing angle bracket.
         */
        private val IMAGE_TAG_PATTERN = Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE)
        /**
         * Group 1 is the slash of a closing marker or empty, and group 2 is the numeric id.
         */
        private val FORMAT_TAG_PATTERN: Regex = "\\[\\[(/?)FMT_(\\d+)]]".toRegex()
    }
}
