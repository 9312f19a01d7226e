/*
 * Feeds text-to-speech chunks from a book by walking sentences with one iterator, while a second
 * iterator answers window lookups so that those lookups never move the feed position. The cursor
 * field tracks the last sentence handed out in the feed iterator's current chapter, and open or
 * seek must set it before getFollowingUtterances reads onward from cursor + 1. Every utterance
 * returned is also stored in an id-keyed cache, which findUtterance reads and which
 * getUtteranceWindow may reuse.
 */
package com.solviria.app.reader.tts.native_

import app.log.ReaderLogger
import com.zenvivo.customSynthesize.library.chunk.ChunkInput
import com.solviria.app.reader.tts.chunk.ChunkContentSession
import com.solviria.app.reader.tts.chunk.ChunkUtteranceWindow
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Locator

class NativeChunkContentSession(
    private val feedIterator: NativeTtsUtteranceIterator,
    private val windowIterator: NativeTtsUtteranceIterator,
    private val preferRememberedWindow: Boolean = false,
) : ChunkContentSession {

    /**
     * Index of the last sentence handed out; it becomes -1 right after a chapter change, so the
     * next read starts at 0.
     */
    private var cursor: Int = 0
    private var utteranceCount = 0L
    /**
     * Keeps insertion order, so trimCache drops the earliest-inserted ids first once there are
     * more than MAX_CACHE entries.
     */
    private val utteranceCache = LinkedHashMap<String, ExtractedUtterance>()

    suspend fun open(initialLocator: Locator?) {
        feedIterator.seek(initialLocator)
        skipEmptyChaptersForward()
        cursor = feedIterator.currentSentenceIndex().coerceAtLeast(0)
        utteranceCache.clear()
        utteranceCount = 0
        ReaderLogger.debug(TAG, "open: chapterIdx=${feedIterator.currentChapterIndex()} cursor=$cursor sentences=${feedIterator.currentSentences().size}")
    }

    override fun toChunk(utterance: ExtractedUtterance): ChunkInput {
        // Each chunk must end in a newline, for example "Hello." becomes "Hello.\n".
        val text = if (utterance.text.endsWith("\n")) {
            utterance.text
        } else {
            utterance.text + "\n"
        }
        return ChunkInput(
            utterance.id,
            text,
        )
    }

    override suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int): List<ExtractedUtterance> {
        val results = ArrayList<ExtractedUtterance>()
        var totalChars = 0
        // Reading starts after the cursor, so the current sentence is never returned again.
        var index = cursor + 1

        repeat(limit) {
            if (index >= feedIterator.currentSentences().size) {
                // At the end of a chapter the next chapter is loaded and indexing restarts at 0;
                // if no chapter can be loaded, this step adds nothing.
                if (!feedIterator.loadNextChapter()) {
                    return@repeat
                }
                index = 0
                cursor = -1
            }

            val utterance = feedIterator.utteranceAt(index) ?: return@repeat
            totalChars += utterance.text.length
            // The first utterance is always accepted even if it is over budget. After the running
            // total passes maxTextChars, none are added, e.g. with max 100 and lengths 60 then 50,
            // only the 60 is returned.
            if (totalChars > maxTextChars && results.isNotEmpty()) {
                return@repeat
            }
            cacheUtterance(utterance)
            results.add(utterance)
            cursor = index
            index = cursor + 1
        }

        return results
    }

    override suspend fun getCurrentUtterance(): ExtractedUtterance? {
        val utterance = feedIterator.utteranceAt(cursor) ?: return null
        cacheUtterance(utterance)
        return utterance
    }

    override suspend fun seek(locator: Locator) {
        moveFeedCursor(locator)
        utteranceCache.clear()
        utteranceCount = 0
        ReaderLogger.debug(TAG, "seek: chapterIdx=${feedIterator.currentChapterIndex()} cursor=$cursor")
    }

    /**
     * Unlike seek, this keeps the cache, so findUtterance can still resolve ids that were already
     * fed.
     */
    override suspend fun seekForFeeding(locator: Locator) {
        moveFeedCursor(locator)
        ReaderLogger.debug(TAG, "seek_feed: chapterIdx=${feedIterator.currentChapterIndex()} cursor=$cursor cached=${utteranceCache.size}")
    }

    override fun findUtterance(unitId: String): ExtractedUtterance? =
        utteranceCache[unitId]

    override suspend fun getUtteranceWindow(locator: Locator): ChunkUtteranceWindow? {
        // If findWindow can build a window from cached utterances, that window is returned and
        // windowIterator is left untouched.
        if (preferRememberedWindow && locator != null) {
            findWindow(utteranceCache.values, locator)?.let { remembered ->
                ReaderLogger.debug(
                    TAG,
                    "window: reuse remembered current=${remembered.current.id} " +
                        "hasPrev=${remembered.previous != null} " +
                        "hasNext=${remembered.next != null}",
                )
                return remembered
            }
        }

        windowIterator.seek(locator)
        if (windowIterator.currentSentences().isEmpty()) {
            return null
        }

        // The index is clamped to the last sentence, e.g. index 12 in a 10-sentence chapter
        // becomes 9.
        val currentIndex = windowIterator.currentSentenceIndex().coerceAtMost(windowIterator.currentSentences().lastIndex)
        val current = windowIterator.utteranceAt(currentIndex) ?: return null

        windowIterator.setCurrentSentenceIndex(currentIndex)
        val previous = windowIterator.previousUtterance()

        // The iterator is seeked and clamped again, so next is taken relative to the same current
        // sentence and not from wherever previousUtterance left it.
        windowIterator.seek(locator)
        windowIterator.setCurrentSentenceIndex(
            windowIterator.currentSentenceIndex().coerceAtMost(windowIterator.currentSentences().lastIndex),
        )
        val next = windowIterator.nextUtterance()

        listOfNotNull(previous, current, next).forEach(::cacheUtterance)
        ReaderLogger.debug(TAG, "window: current=${current.id} hasPrev=${previous != null} hasNext=${next != null}")
        return ChunkUtteranceWindow(previous = previous, current = current, next = next)
    }

    private suspend fun moveFeedCursor(locator: Locator?) {
        feedIterator.seek(locator)
        skipEmptyChaptersForward()
        cursor = feedIterator.currentSentenceIndex().coerceAtLeast(0)
    }

    private fun cacheUtterance(utterance: ExtractedUtterance) {
        utteranceCache[utterance.id] = utterance
        utteranceCount++
        trimCache()
    }

    private suspend fun skipEmptyChaptersForward() {
        // Bounded so a stuck or endless chapter sequence cannot loop forever.
        var guard = 0
        while (feedIterator.currentSentences().isEmpty() &&
            feedIterator.chapterNavigator().hasChapterAfter(feedIterator.currentChapterIndex())
        ) {
            val before = feedIterator.currentChapterIndex()
            feedIterator.moveToNextChapter()
            // This stops if moving made no progress, which would otherwise repeat the same
            // chapter.
            if (feedIterator.currentChapterIndex() == before) {
                break
            }
            guard++
            if (guard > 200) {
                break
            }
        }
    }

    private fun trimCache() {
        while (utteranceCache.size > MAX_CACHE) {
            val firstKey = utteranceCache.keys.firstOrNull() ?: break
            utteranceCache.remove(firstKey)
        }
    }

    private companion object {
        private const val TAG = "NativeChunkContentSession"
        private const val MAX_CACHE = 8000
    }
}
