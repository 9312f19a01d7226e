/*
 * Keeps a per-file OCR cache in the DAO and an in-memory TTS index built from per-page text
 * profiles. Writers (`prepareDocument`, `saveSampleResult`, `savePageResult`) run under one mutex,
 * and each page write stamps the changed pages with a new value from a shared generation counter.
 * `getTtsIndex` compares those stamps with the version of its cached index, so it recomputes only
 * the pages written since then. Clearing the cache for a file raises a separate reset marker,
 * which forces the next index build to start from scratch.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.AppLog
import org.readium.r2.shared.data.db.dao.PdfOcrDao
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

class PdfOcrRepository(
    private val dao: PdfOcrDao
) {
    /**
     * Copies the success counts from the DAO's document-with-pages aggregate.
     */
    data class PlaybackTextStats(
        val successfulPageCount: Int,
        val successfulTextCharCount: Long
    )

    /**
     * `version` is the generation counter value the index was built against, and `summaries` holds
     * one entry per key in `profiles`, each produced by `filter`.
     */
    data class TtsIndex(
        val version: Long,
        val profiles: Map<Int, PdfOcrTtsTextFilter.PageProfile>,
        val filter: PdfOcrTtsTextFilter,
        val summaries: Map<Int, PdfOcrTtsTextFilter.PageSummary>
    )

    /**
     * Serializes cache writes so that a page upsert and its generation stamp are not interleaved
     * with another write.
     */
    private val mutex = Mutex()
    /**
     * Only ever incremented: once per batch of page writes and once per cache reset.
     */
    private val generationCounter = AtomicLong(0)
    /**
     * Lets only one TTS index build run at a time, which keeps the `ttsIndex` and
     * `ttsIndexFilePath` pair consistent.
     */
    private val ttsMutex = Mutex()
    /**
     * Guards `pageGenerations` and `generation`, so that `buildTtsIndex` takes a consistent
     * snapshot of them together with the counter.
     */
    private val lock = Any()
    /**
     * Maps a page index to the counter value of its latest write.
     */
    private val pageGenerations = mutableMapOf<Int, Long>()
    /**
     * Counter value at the last cache reset; a cached index whose version is below it cannot be
     * updated incrementally.
     */
    private var generation = 0L
    /**
     * Holds a single cached index, reused only when `ttsIndexFilePath` equals the requested path;
     * asking for another file starts from no cache.
     */
    private var ttsIndex: TtsIndex? = null
    private var ttsIndexFilePath: String? = null

    suspend fun getDocument(filePath: String): PdfOcrDocumentEntity? = dao.getDocument(filePath)

    suspend fun getPage(filePath: String, pageIndex: Int): PdfOcrPageEntity? = dao.getPage(filePath, pageIndex)

    // 当前缓存代次（缓存重建/页面更新均会递增）
    fun currentGeneration(): Long = generationCounter.get()

    suspend fun getPlaybackTextStats(filePath: String): PlaybackTextStats {
        val aggregate = dao.getDocumentWithPages(filePath)
        return PlaybackTextStats(
            successfulPageCount = aggregate.successfulPageCount,
            successfulTextCharCount = aggregate.successfulTextCharCount
        )
    }

    /**
     * Returns null unless the stored page count matches and `hasReusableSampleDecision` holds. It
     * then prefers the stored fingerprint, falling back to the language tag of the first ordered
     * model candidate.
     */
    suspend fun getReusableDocumentLanguageTag(
        filePath: String,
        pageCount: Int
    ): String? {
        val entity = dao.getDocument(filePath) ?: return null
        if (entity.pageCount != pageCount) {
            return null
        }
        if (!hasReusableSampleDecision(filePath, pageCount)) {
            return null
        }
        return dao.getDocumentFingerprint(filePath)
            ?: entity.parseOrderedOcrModelCandidates()
                .firstOrNull()
                ?.let { modelId -> PdfOcrScript.fromModelName(modelId).toLanguageTag() }
    }

    suspend fun getDocumentFingerprint(filePath: String): String? {
        return dao.getDocumentFingerprint(filePath)
    }

    /**
     * 获取/构建 TTS 缓存索引。增量更新：按 [pageGenerations] 只重算变更页。
     */
    suspend fun getTtsIndex(filePath: String): TtsIndex = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        ttsMutex.withLock {
            buildTtsIndex(filePath)
        }
    }

    /**
     * Example: the counter is 5, the cached version is 4, `generation` is 2, and pages 3→4 and 7→5
     * are stamped. Then `changed` = {7} and the build is incremental, because 2 ≤ 4. Only page 7
     * is rebuilt, plus any listed page that has no profile yet.
     */
    private suspend fun buildTtsIndex(filePath: String): TtsIndex {
        var cached = ttsIndex?.takeIf { ttsIndexFilePath == filePath }
        while (true) {
            val (targetVersion, changed, fullRebuild) = synchronized(lock) {
                val version = generationCounter.get()
                val since = cached?.version ?: -1L
                val changedPages = pageGenerations.filterValues { it > since }.keys.toSet()
                // 无缓存或缓存被整体失效（页数/配置变更）后只能全量重算
                Triple(version, changedPages, cached == null || generation > cached.version)
            }
            // Nothing has been written since the cache was built, so it is returned as is.
            if (cached != null && cached.version == targetVersion) return cached
            val statuses = dao.getOcrPageStatuses(filePath)
            // `cached` is non-null here because `fullRebuild` is true whenever `cached` is null.
            val profiles = if (fullRebuild) mutableMapOf<Int, PdfOcrTtsTextFilter.PageProfile>() else cached!!.profiles.toMutableMap()
            // 剔除状态列表中已不存在的页
            profiles.keys.retainAll(statuses.mapTo(mutableSetOf()) { it.pageIndex })
            // 复用同一实例构建各页 profile
            val profileFilter = PdfOcrTtsTextFilter.create(emptyList())
            for (status in statuses) {
                // Keeps the existing profile of a page that already has one and was not stamped
                // since the cached version.
                if (status.pageIndex in profiles && status.pageIndex !in changed) continue
                // 仅复用当前版本协议读取的缓存，旧版 profile 按过期处理（重建）
                val storedProfile = status.profile
                    .takeIf { status.version == 1 }
                    ?.let { PdfOcrTtsTextFilter.parseProfile(it) }
                    ?.takeIf { it.pageIndex == status.pageIndex }
                if (storedProfile != null) {
                    profiles[status.pageIndex] = storedProfile
                } else {
                    // When no stored profile is usable, the page is reloaded; pages not in status
                    // 2 (SUCCESS in `toPageEntity`) are dropped from the index.
                    val page = dao.getPage(filePath, status.pageIndex)
                    // 2 = 识别成功
                    if (page?.status != 2) {
                        profiles.remove(status.pageIndex)
                    } else {
                        val profile = profileFilter.buildProfile(page)
                        profiles[status.pageIndex] = profile
                        // Writes the rebuilt profile back as version 1, passing along the
                        // timestamp, version and profile read with the status.
                        dao.updatePageIfUnchanged(
                            filePath,
                            status.pageIndex,
                            1,
                            PdfOcrTtsTextFilter.serializeProfile(profile),
                            status.timestamp,
                            status.version,
                            status.profile
                        )
                    }
                }
            }
            // The filter is built from every profile in the index, so each summary depends on all
            // pages, not just its own.
            val filter = PdfOcrTtsTextFilter.create(profiles.values.toList())
            val summaries = profiles.mapValues { (_, profile) -> filter.summarize(profile) }
            val result = TtsIndex(targetVersion, profiles, filter, summaries)
            cached = result
            // The result is published only if no page write happened during the build. Otherwise
            // the loop repeats with this result as the base, and recomputes only pages stamped
            // after `targetVersion`.
            if (generationCounter.get() == targetVersion) {
                ttsIndex = result
                ttsIndexFilePath = filePath
                return result
            }
        }
    }

    /**
     * Does nothing if the document exists with the same page count, engine id, engine version and
     * config signature. Any mismatch deletes the file's OCR cache and invalidates the TTS index
     * before the document row is rewritten.
     */
    suspend fun prepareDocument(
        filePath: String,
        pageCount: Int,
        engineId: String,
        engineVersion: String,
        configSignature: String
    ) {
        mutex.withLock {
            val existing = dao.getDocument(filePath)
            val resetCache = existing != null &&
                (
                    existing.engineId != engineId ||
                        existing.engineVersion != engineVersion ||
                        existing.configSignature != configSignature
                    )
            if (existing != null && existing.pageCount == pageCount && !resetCache) {
                return@withLock
            }
            if (existing != null) {
                dao.deleteOcrCache(filePath)
                // Raises `generation` above every cached index version, which forces the next
                // `buildTtsIndex` call into a full rebuild.
                resetPageGenerations()
                AppLog.log("PdfOcrRepository: invalidate OCR cache filePath=$filePath pageCountChanged=${existing.pageCount != pageCount} configChanged=$resetCache")
            }
            // The rewritten row starts with sample status 0 and no model candidates.
            dao.upsertDocument(
                PdfOcrDocumentEntity(
                    filePath = filePath,
                    pageCount = pageCount,
                    sampleStatus = 0,
                    engineId = engineId,
                    engineVersion = engineVersion,
                    configSignature = configSignature
                )
            )
        }
    }

    /**
     * Sets sample status 1 and clears the stored model candidates.
     */
    suspend fun markSamplePending(
        filePath: String,
        config: PdfOcrSampleConfig
    ) {
        updateSampleResult(
            filePath = filePath,
            sampleStatus = 1,
            resolvedModelIds = null,
            config = config
        )
    }

    /**
     * Sets sample status 4 and clears the stored model candidates.
     */
    suspend fun markSampleFailed(
        filePath: String,
        config: PdfOcrSampleConfig
    ) {
        updateSampleResult(
            filePath = filePath,
            sampleStatus = 4,
            resolvedModelIds = null,
            config = config
        )
    }

    /**
     * Reactive counterpart of `getReusableDocumentLanguageTag`, but it accepts only sample status
     * 2, so documents in status 3 emit null. Repeated equal values are suppressed.
     */
    fun observeReusableDocumentLanguageTag(
        filePath: String,
        pageCount: Int
    ): Flow<String?> {
        return dao.observeDocument(filePath).map { document ->
            if (document == null) {
                return@map null
            }
            if (document.pageCount != pageCount) {
                return@map null
            }
            if (document.sampleStatus != 2) {
                return@map null
            }
            dao.getDocumentFingerprint(filePath)
                ?: document.parseOrderedOcrModelCandidates()
                    .firstOrNull()
                    ?.let { modelId -> PdfOcrScript.fromModelName(modelId).toLanguageTag() }
        }.distinctUntilChanged()
    }

    /**
     * Pages are upserted and stamped before the document status changes, all under one lock.
     * Status becomes 2 when `supportTts` is true and 3 otherwise, and the model ids are stored in
     * the given order.
     */
    internal suspend fun saveSampleResult(
        filePath: String,
        supportTts: Boolean,
        orderedModels: List<PdfOcrModelDescriptor>,
        pages: List<PdfOcrPageResult>,
        config: PdfOcrSampleConfig
    ) {
        mutex.withLock {
            dao.upsertPages(pages.map { it.toPageEntity() })
            markPagesChanged(pages.map { it.pageIndex })
            val sampleStatus = when {
                supportTts -> 2
                else -> 3
            }
            updateSampleResult(
                filePath = filePath,
                sampleStatus = sampleStatus,
                resolvedModelIds = encodeModelCandidates(orderedModels.map { it.id }),
                config = config
            )
        }
    }

    /**
     * The returned entity already carries its serialized TTS profile when the page succeeded.
     */
    internal suspend fun savePageResult(result: PdfOcrPageResult): PdfOcrPageEntity {
        mutex.withLock {
            val entity = result.toPageEntity()
            dao.upsertPages(listOf(entity))
            markPagesChanged(listOf(entity.pageIndex))
            return entity
        }
    }

    /**
     * Blank text is stored as null, and the enum status maps to 2, 3 or 4.
     */
    private fun PdfOcrPageResult.toPageEntity(): PdfOcrPageEntity {
        return PdfOcrPageEntity(
            filePath = filePath,
            pageIndex = pageIndex,
            text = text?.takeIf { it.isNotBlank() },
            language = languageTag,
            recognizerModel = modelId,
            boundingBoxesJson = boundingBoxesJson,
            pageWidth = pageWidth,
            pageHeight = pageHeight,
            status = when (status) {
                PdfOcrPageStatus.SUCCESS -> 2
                PdfOcrPageStatus.EMPTY -> 3
                PdfOcrPageStatus.FAILED -> 4
            },
            errorMessage = errorMessage
        ).let(::applyTtsFilter)
    }

    /**
     * The profile is built with a filter created from no other profiles, so it depends only on
     * this page.
     */
    private fun applyTtsFilter(entity: PdfOcrPageEntity): PdfOcrPageEntity {
        // 仅识别成功的页生成 TTS profile
        if (entity.status != 2) {
            return entity
        }
        val profile = PdfOcrTtsTextFilter.create(emptyList()).buildProfile(entity)
        return entity.copy(
            ttsProfileVersion = 1,
            ttsProfileJson = PdfOcrTtsTextFilter.serializeProfile(profile)
        )
    }

    private fun resetPageGenerations() {
        synchronized(lock) {
            generation = generationCounter.incrementAndGet()
            pageGenerations.clear()
        }
    }

    /**
     * One increment covers the whole batch, so every page in it gets the same stamp.
     */
    private fun markPagesChanged(pageIndices: Collection<Int>) {
        synchronized(lock) {
            val version = generationCounter.incrementAndGet()
            pageIndices.forEach { pageGenerations[it] = version }
        }
    }

    private suspend fun updateSampleResult(
        filePath: String,
        sampleStatus: Int,
        resolvedModelIds: String?,
        config: PdfOcrSampleConfig
    ) {
        dao.updateDocumentSampleResult(
            filePath = filePath,
            sampleStatus = sampleStatus,
            orderedOcrModelCandidates = resolvedModelIds,
            engineId = config.engineId,
            engineVersion = config.engineVersion,
            configSignature = config.configSignature
        )
    }

    /**
     * Status 2 counts as reusable only with at least one parsed model candidate. Status 3 always
     * counts, and every other status, including pending or failed, does not.
     */
    suspend fun hasReusableSampleDecision(
        filePath: String,
        pageCount: Int
    ): Boolean {
        val document = dao.getDocument(filePath) ?: return false
        if (document.pageCount != pageCount) {
            return false
        }
        return when (document.sampleStatus) {
            2 -> {
                document.parseOrderedOcrModelCandidates().isNotEmpty()
            }
            3 -> true
            else -> false
        }
    }
}
