/*
 * Lazily decides whether the open book counts as a novel and writes a positive verdict, tagged
 * with rule version 1, through a repository obtained on demand. Three entry points (reader
 * initialized, table of contents loaded, current chapter changed) all funnel into judgeBook, which
 * runs under one mutex, so the chapter-key sets and the candidatesResolved flag are touched by one
 * call at a time. The first pass samples up to five chapters spread evenly after skipping opening
 * chapters, and the current chapter is then judged on its own. A chapter that produced a verdict
 * is not judged again by this instance, and a novel verdict ends the pass.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.utils.BookNovelJudge
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.txt.chapterIndex
import reader.session.EpubReaderState
import reader.session.OnlineReadingSource
import reader.session.PublicationHolder
import reader.session.TxtReaderState

/**
 * 阅读端小说判定 UseCase。
 *
 * 在阅读过程中懒更新当前书籍的 `isNovel` 判定结果。
 */
class ReaderBookNovelJudgeUseCase(
    private val repositoryProvider: () -> ReaderBookStateRepository?
) {

    companion object {
        private const val TAG = "ReaderBookNovelJudgeUC"
        /**
         * Caps the first-pass sample; e.g. 20 chapters lose 2 opening chapters, leaving 18, from
         * which 5 are sampled.
         */
        private const val MAX_SAMPLE_CHAPTER_COUNT = 5
    }

    /** 判断互斥锁，串行化判定流程。 */
    private val mutex = Mutex()

    /** 已经判定过的章节集合，避免同一章重复判断。 */
    private val judgedChapterKeys = linkedSetOf<String>()

    /** 已进入判定流程的章节集合；判定结束（含异常）后释放。 */
    private val inFlightChapterKeys = linkedSetOf<String>()

    /** 首轮候选章节是否已经全部出结论；存在未出结论的候选章时下次仍会重新采样。 */
    private var candidatesResolved = false

    /**
     * 根据当前准备好的阅读数据，按需启动一次本书判定。
     */
    suspend fun onCurrentChapterLinkChanged(
        readerInitData: PublicationHolder,
        currentChapterLink: Link?,
        bookId: String?
    ) {
        // With no current chapter nothing runs, not even the first-pass sampling.
        if (currentChapterLink == null) {
            ReaderLogger.debug(TAG, "onCurrentChapterLinkChanged: currentChapterLink is null")
            return
        }
        judgeBook(
            readerInitData = readerInitData,
            currentChapterLink = currentChapterLink,
            bookId = bookId,
            judgeCurrentChapter = true,
            logicalChaptersOverride = null
        )
    }

    /**
     * 目录加载完成后，以目录作为逻辑章节启动一次按章采样。
     */
    suspend fun onTableOfContentsLoaded(
        readerInitData: PublicationHolder,
        tableOfContents: List<Link>,
        bookId: String?
    ) {
        // Only online sources take the table of contents as an override; local EPUB and TXT
        // holders derive chapters from their publication in readableChapters. An empty list
        // triggers nothing.
        if (readerInitData !is OnlineReadingSource || tableOfContents.isEmpty()) return
        judgeBook(
            readerInitData = readerInitData,
            currentChapterLink = null,
            bookId = bookId,
            judgeCurrentChapter = false,
            logicalChaptersOverride = tableOfContents
        )
    }

    /**
     * reader 初始化完成时，尝试为本书启动一次判定。
     */
    suspend fun onReaderInitialized(
        readerInitData: PublicationHolder,
        bookId: String?
    ) {
        // Online TXT defers its first pass to onTableOfContentsLoaded, which supplies the chapter
        // list; other holders sample right away with no current chapter to exclude.
        if (readerInitData is OnlineReadingSource && readerInitData.bookFormat == BookFormat.TXT) {
            ReaderLogger.debug(TAG, "onReaderInitialized: wait for Native TXT table of contents")
            return
        }
        judgeBook(
            readerInitData = readerInitData,
            currentChapterLink = null,
            bookId = bookId,
            judgeCurrentChapter = false,
            logicalChaptersOverride = null
        )
    }

    /**
     * 本书判定主流程：先按统一规则做首轮采样，再补判当前章。
     */
    private suspend fun judgeBook(
        readerInitData: PublicationHolder,
        currentChapterLink: Link?,
        bookId: String?,
        judgeCurrentChapter: Boolean,
        logicalChaptersOverride: List<Link>?
    ) {
        // The body suspends inside withContext, so without the lock two triggers could interleave
        // on the shared sets and flag; each return below leaves judgeBook and releases the lock.
        mutex.withLock {
            if (
                readerInitData !is EpubReaderState &&
                readerInitData !is TxtReaderState &&
                readerInitData !is OnlineReadingSource
            ) {
                ReaderLogger.debug(
                    TAG,
                    "judgeBook: skip unsupported readerInitData=${readerInitData::class.java.simpleName}"
                )
                return
            }
            // A null bookId becomes an empty string and is rejected by the blank check just below.
            val safeBookId = bookId.orEmpty()
            if (safeBookId.isBlank()) {
                ReaderLogger.warn(TAG, "judgeBook: bookId is blank, chapterHref=${currentChapterLink?.href}")
                return
            }
            val repository = repositoryProvider()
            if (repository == null) {
                ReaderLogger.warn(TAG, "judgeBook: repository is null")
                return
            }
            val loaded = repository.ensureBookState(safeBookId, 1)
            // Only a stored true verdict under version 1 stops the work; a false or null verdict,
            // or another version, still leads to sampling.
            if (loaded.isNovel == true && loaded.novelJudgeRuleVersion == 1) {
                ReaderLogger.debug(
                    TAG,
                    "judgeBook: skip because book already judged as novel, bookId=$safeBookId, ruleVersion=${loaded.novelJudgeRuleVersion}"
                )
                return
            }

            // The flag stays false while any sampled candidate had no locator or a null result, so
            // the next trigger samples again; chapters that already have a verdict are then
            // skipped inside runCandidates.
            if (!candidatesResolved) {
                val candidates = selectSampleCandidates(readerInitData, currentChapterLink, logicalChaptersOverride)
                val result = runCandidates(
                    safeBookId = safeBookId,
                    readerInitData = readerInitData,
                    repository = repository,
                    candidates = candidates
                )
                // An empty candidate list reports nothing unresolved, so it counts as resolved and
                // later calls skip sampling.
                candidatesResolved = !result.hasUnresolvedCandidate
                // A novel verdict from the sample makes judging the current chapter pointless, so
                // it is skipped.
                if (result.novelDetected) return
            }

            // The current chapter was excluded from sampling, so it is judged only here;
            // runCandidates skips it if its key already has a verdict.
            if (judgeCurrentChapter && currentChapterLink != null) {
                val currentCandidate = buildCandidate(readerInitData, currentChapterLink)
                if (currentCandidate == null) {
                    ReaderLogger.warn(TAG, "judgeBook: failed to build candidate, chapterHref=${currentChapterLink.href}")
                } else {
                    runCandidates(safeBookId, readerInitData, repository, listOf(currentCandidate))
                }
            }
        }
    }

    /**
     * Walks candidates in order and returns at the first novel verdict. A candidate counts as
     * unresolved only when it has no locator or the judge returns null; keys skipped as judged or
     * in flight do not.
     */
    private suspend fun runCandidates(
        safeBookId: String,
        readerInitData: PublicationHolder,
        repository: ReaderBookStateRepository,
        candidates: List<ChapterCandidate>
    ): CandidateRunResult {
        var hasUnresolvedCandidate = false
        for (candidate in candidates) {
            val chapterKey = candidate.chapterKey
            if (judgedChapterKeys.contains(chapterKey)) {
                ReaderLogger.debug(TAG, "runCandidates: skip detected chapterKey=$chapterKey")
                continue
            }
            // add returns false when the key is already in flight, and such a key is skipped
            // without being marked unresolved.
            if (!inFlightChapterKeys.add(chapterKey)) {
                ReaderLogger.debug(TAG, "runCandidates: skip in-flight chapterKey=$chapterKey")
                continue
            }

            // Without a start locator the key is released and marked unresolved, leaving it
            // eligible on a later call.
            val chapterStartLocator = readerInitData.publication.locatorFromLink(candidate.chapterLink)
            if (chapterStartLocator == null) {
                inFlightChapterKeys.remove(chapterKey)
                hasUnresolvedCandidate = true
                ReaderLogger.warn(
                    TAG,
                    "runCandidates: chapterStartLocator is null, chapterHref=${candidate.chapterLink.href}"
                )
                continue
            }

            // The judging work runs on Dispatchers.Default. finally releases the key even if the
            // judge throws; the exception then leaves judgeBook and withLock frees the mutex.
            val judgeResult = try {
                withContext(Dispatchers.Default) {
                    BookNovelJudge.judgeFromChapterStart(readerInitData.publication, chapterStartLocator)
                }
            } finally {
                inFlightChapterKeys.remove(chapterKey)
            }
            // A null result leaves the key out of judgedChapterKeys so it can be retried; any
            // verdict, novel or not, is recorded so the chapter is never judged again.
            if (judgeResult == null) {
                hasUnresolvedCandidate = true
            } else {
                judgedChapterKeys += chapterKey
            }
            ReaderLogger.debug(
                TAG,
                "runCandidates: detected chapterKey=$chapterKey, isNovel=${judgeResult?.isNovel}, quoteRatio=${judgeResult?.quoteRatio}, sampledChars=${judgeResult?.sampledCharCount}"
            )
            // Only a positive verdict is written; a non-novel chapter lets the loop try the next
            // candidate.
            if (judgeResult?.isNovel == true) {
                repository.updateNovelJudgeResult(
                    bookId = safeBookId,
                    isNovel = true,
                    ruleVersion = 1
                )
                ReaderLogger.info(TAG, "runCandidates: novel detected, bookId=$safeBookId, chapterKey=$chapterKey")
                return CandidateRunResult(novelDetected = true, hasUnresolvedCandidate = hasUnresolvedCandidate)
            }
        }
        return CandidateRunResult(novelDetected = false, hasUnresolvedCandidate = hasUnresolvedCandidate)
    }

    /**
     * 根据逻辑章节列表构造候选章。
     *
     * 规则：
     * 1. 章节数 >= 8 时跳过开头 2 章，>= 4 时跳过开头 1 章，否则不跳过；跳过后为空则用全部章节；
     * 2. 在剩余章节中均匀采样，最多 5 章；
     * 3. 跳过当前章，并对命中 key 去重；
     * 4. 无法构造 key 的章节不参与判定。
     */
    private fun selectSampleCandidates(
        readerInitData: PublicationHolder,
        currentChapterLink: Link?,
        logicalChaptersOverride: List<Link>?
    ): List<ChapterCandidate> {
        val logicalChapters = logicalChaptersOverride ?: readableChapters(readerInitData)
        if (logicalChapters.isEmpty()) return emptyList()

        // chapterKeyOf never returns null, so without a current link the comparison below never
        // matches.
        val currentChapterKey = currentChapterLink?.let { chapterKeyOf(readerInitData, it) }
        val skippedChapterCount = samplingLevel(logicalChapters.size)
        // e.g. 10 chapters: 2 are dropped, 8 remain, so targetCount is 5.
        val chaptersFromStart = logicalChapters.drop(skippedChapterCount).ifEmpty { logicalChapters }
        val targetCount = chaptersFromStart.size.coerceAtMost(MAX_SAMPLE_CHAPTER_COUNT)

        if (targetCount <= 0) {
            return emptyList()
        }

        val usedChapterKeys = linkedSetOf<String>()
        // For 8 chapters and target 5, maxIndex is 7 and j gives 0, 1.75, 3.5, 5.25 and 7, which
        // round to indices 0, 2, 4, 5 and 7.
        val snapshotChapterIndexes = sampleIndices(
            totalCount = chaptersFromStart.size,
            targetCount = targetCount
        )
        val result = mutableListOf<ChapterCandidate>()
        snapshotChapterIndexes.forEach { chapterIndex ->
            val chapterLink = chaptersFromStart[chapterIndex]
            val chapterKey = chapterKeyOf(readerInitData, chapterLink)
            // Dropping the current chapter means the sample can hold fewer than targetCount
            // candidates.
            if (chapterKey == currentChapterKey) return@forEach
            // Entries whose key repeats are sampled only once.
            if (!usedChapterKeys.add(chapterKey)) return@forEach
            // Chapters with a blank key drop out here.
            val candidate = buildCandidate(readerInitData, chapterLink) ?: return@forEach
            result += candidate
        }
        return result
    }

    /**
     * 采样前需要跳过的开头章节数。
     */
    private fun samplingLevel(chapterCount: Int): Int {
        // e.g. 8 chapters skip 2, 7 skip 1, 3 skip none.
        return when {
            chapterCount >= 8 -> 2
            chapterCount >= 4 -> 1
            else -> 0 // 章节数小于 4 时不跳过开头章节
        }
    }

    /**
     * 为一个候选章节构造判定起点。
     */
    private fun buildCandidate(
        readerInitData: PublicationHolder,
        chapterLink: Link
    ): ChapterCandidate? {
        val chapterKey = chapterKeyOf(readerInitData, chapterLink)
        if (chapterKey.isBlank()) return null
        return ChapterCandidate(
            chapterLink = chapterLink,
            chapterKey = chapterKey
        )
    }

    private fun chapterKeyOf(readerInitData: PublicationHolder, chapterLink: Link): String {
        // For TXT the logical chapter index is appended to the href, so logical chapters sharing
        // one href get distinct keys.
        return if (readerInitData is TxtReaderState) {
            val logicalChapterIndex = chapterLink.properties.chapterIndex
            if (logicalChapterIndex != null) {
                "${chapterLink.href}#$logicalChapterIndex"
            } else {
                chapterLink.href.toString()
            }
        } else {
            chapterLink.href.toString()
        }
    }

    /**
     * 均匀采样：
     * 1. totalCount <= targetCount 时直接取全部；
     * 2. targetCount == 1 时只取中间章；
     * 3. 其他情况按 round(j * (totalCount - 1) / (targetCount - 1)) 分布并去重。
     */
    private fun sampleIndices(totalCount: Int, targetCount: Int): List<Int> {
        // An empty range or a non-positive target yields no indices.
        if (totalCount <= 0 || targetCount <= 0) return emptyList()
        if (targetCount >= totalCount) {
            return (0 until totalCount).toList()
        }
        if (targetCount == 1) {
            // e.g. total 5 and target 1 give index 2.
            return listOf(totalCount / 2)
        }

        val maxIndex = totalCount - 1
        // Indices are spread from 0 to maxIndex with both ends included; distinct removes any that
        // round to the same value.
        return (0 until targetCount).map { j ->
            (j * maxIndex.toDouble() / (targetCount - 1)).roundToInt()
        }.distinct()
    }

    /**
     * Flattens depth-first, each parent placed before its children.
     */
    private fun flattenChapters(links: List<Link>): List<Link> {
        val result = mutableListOf<Link>()
        links.forEach { link ->
            result += link
            val children = link.children
            if (children.isNotEmpty()) {
                result += flattenChapters(children)
            }
        }
        return result
    }

    private fun readableChapters(readerInitData: PublicationHolder): List<Link> {
        val publication = when (readerInitData) {
            is EpubReaderState -> readerInitData.publication
            is TxtReaderState -> readerInitData.publication
            is OnlineReadingSource -> readerInitData.publication
            else -> return emptyList()
        }
        // Table-of-contents entries with blank hrefs are dropped; if none remain, the reading
        // order, filtered the same way, is used.
        return flattenChapters(publication.tableOfContents)
            .filter { link -> link.href.toString().isNotBlank() }
            .ifEmpty {
                publication.readingOrder.filter { link -> link.href.toString().isNotBlank() }
            }
    }

    /**
     * Pairs a chapter link with the key used for de-duplication and the judged and in-flight sets.
     */
    private data class ChapterCandidate(
        val chapterLink: Link,
        val chapterKey: String
    )

    /**
     * novelDetected stops judgeBook early; hasUnresolvedCandidate decides whether the first pass
     * must run again.
     */
    private data class CandidateRunResult(
        val novelDetected: Boolean,
        val hasUnresolvedCandidate: Boolean
    )
}
