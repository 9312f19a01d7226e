package com.solviria.app.reader.tts.native_

import com.solviria.reader.nativ.online.OnlineBookSource
import org.jsoup.parser.Parser
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language

/**
 * Walks the native reader's chapters (the publication's reading order, or the online chapter
 * source when there is one) sentence by sentence, handing out each sentence as an utterance whose
 * locator carries "chapterIndex" and "charOffsetInChapter".
 */
class NativeTtsUtteranceIterator(
    private val publication: Publication,
    private val initialLocator: Locator?,
    private val language: Language?,
    private val onlineChapterSource: OnlineBookSource? = null,
) {
    /** A sentence of the current chapter and where it starts in the chapter's text. */
    private data class Sentence(val text: String, val start: Int)

    /** Which chapters exist after a given one. */
    class ChapterNavigator(private val chapterCount: Int) {
        fun hasChapterAfter(chapterIndex: Int): Boolean = chapterIndex + 1 < chapterCount
    }

    private val chapterCount: Int =
        onlineChapterSource?.chapterList?.size?.takeIf { it > 0 } ?: publication.readingOrder.size
    private val navigator = ChapterNavigator(chapterCount)
    private var chapterIndex = -1
    private var sentences: List<Sentence> = emptyList()
    private var sentenceIndex = 0
    private var loaded = false

    fun chapterNavigator(): ChapterNavigator = navigator

    fun currentChapterIndex(): Int = chapterIndex

    fun currentSentences(): List<String> = sentences.map { it.text }

    fun currentSentenceIndex(): Int = sentenceIndex

    fun setCurrentSentenceIndex(index: Int) {
        sentenceIndex = index
    }

    /** Loads the chapter and sentence of [initialLocator] once. */
    suspend fun preload() {
        if (!loaded) seek(initialLocator)
    }

    fun hasNext(): Boolean =
        sentenceIndex < sentences.size || navigator.hasChapterAfter(chapterIndex)

    /** Moves to the sentence holding [locator]; null means the start of the book. */
    suspend fun seek(locator: Locator?) {
        val target = locator?.let { chapterIndexOf(it, chapterCount) }
            ?: locator?.let { l -> publication.readingOrder.indexOfFirst { it.url().removeFragment() == l.href.removeFragment() } }
                ?.takeIf { it >= 0 }
            ?: 0
        loadChapter(target)
        val offset = (locator?.locations?.otherLocations?.get("charOffsetInChapter") as? Number)?.toInt() ?: 0
        sentenceIndex = sentences.indexOfLast { it.start <= offset }.coerceAtLeast(0)
    }

    /** Loads the next chapter that has sentences, passing over empty ones; false at the end of the book. */
    suspend fun loadNextChapter(): Boolean {
        while (navigator.hasChapterAfter(chapterIndex)) {
            loadChapter(chapterIndex + 1)
            sentenceIndex = 0
            if (sentences.isNotEmpty()) return true
        }
        return false
    }

    suspend fun moveToNextChapter() {
        loadNextChapter()
    }

    fun utteranceAt(index: Int): ExtractedUtterance? {
        val sentence = sentences.getOrNull(index) ?: return null
        return ExtractedUtterance(
            id = "$chapterIndex-${sentence.start}",
            text = sentence.text,
            resourceIndex = chapterIndex,
            locator = locatorOf(sentence),
            language = language,
        )
    }

    /** The sentence before the current one, stepping into the previous chapter at its start. */
    suspend fun previousUtterance(): ExtractedUtterance? {
        if (sentenceIndex > 0) {
            sentenceIndex--
            return utteranceAt(sentenceIndex)
        }
        while (chapterIndex > 0) {
            loadChapter(chapterIndex - 1)
            sentenceIndex = sentences.lastIndex
            utteranceAt(sentenceIndex)?.let { return it }
        }
        return null
    }

    /** The sentence after the current one, stepping into the next chapter at its end. */
    suspend fun nextUtterance(): ExtractedUtterance? {
        if (sentenceIndex + 1 < sentences.size) {
            sentenceIndex++
            return utteranceAt(sentenceIndex)
        }
        if (!loadNextChapter()) return null
        return utteranceAt(sentenceIndex)
    }

    private suspend fun loadChapter(index: Int) {
        loaded = true
        chapterIndex = index.coerceIn(0, (chapterCount - 1).coerceAtLeast(0))
        sentences = splitSentences(chapterText(chapterIndex))
    }

    private suspend fun chapterText(index: Int): String {
        onlineChapterSource?.let { return it.getChapterText(index).orEmpty() }
        val link = publication.readingOrder.getOrNull(index) ?: return ""
        val bytes = publication.get(link)?.read()?.getOrNull() ?: return ""
        val text = String(bytes, Charsets.UTF_8)
        return if (link.mediaType?.isHtml == true) Parser.unescapeEntities(text.replace(UNSPOKEN, " ").replace(TAG, " "), false) else text
    }

    private fun locatorOf(sentence: Sentence): Locator {
        val link = publication.readingOrder.getOrNull(chapterIndex)
        val base = link?.let { publication.locatorFromLink(it) }
            ?: Locator(publication.readingOrder.first().url(), org.readium.r2.shared.util.mediatype.MediaType.TEXT)
        val length = sentences.lastOrNull()?.let { it.start + it.text.length } ?: 0
        return base.copy(
            locations = base.locations.copy(
                progression = if (length > 0) sentence.start.toDouble() / length else 0.0,
                otherLocations = base.locations.otherLocations +
                    mapOf("chapterIndex" to chapterIndex, "charOffsetInChapter" to sentence.start),
            ),
            text = Locator.Text(highlight = sentence.text),
        )
    }

    private companion object {
        val TAG = Regex("<[^>]+>")
        /** The head (title, styles, scripts) and any script or style block: markup text that is not read. */
        val UNSPOKEN = Regex("(?is)<(head|script|style)\\b[^>]*(?<!/)>.*?</\\1\\s*>")
        val SENTENCE_END = Regex("(?<=[。！？!?.；;…\\n])")

        /** Splits [text] after sentence-ending punctuation and line breaks; blank pieces are dropped. */
        fun splitSentences(text: String): List<Sentence> {
            val result = ArrayList<Sentence>()
            var start = 0
            for (piece in text.split(SENTENCE_END)) {
                if (piece.isNotBlank()) result.add(Sentence(piece, start))
                start += piece.length
            }
            return result
        }
    }
}
