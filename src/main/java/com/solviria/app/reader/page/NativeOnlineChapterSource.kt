/*
 * Adapts an OnlineBookSource to the native reader's OnlineBookSource interface, converting each
 * chapter entry into a NativeOnlineChapter. The chapter list is built once at construction, and
 * the source's listener pushes later lists and their version into that same ChapterList. When the
 * book's HTML setting is on, getChapterContent parses the chapter HTML and prefers its text,
 * falling back to the plain text. Parses are memoized in a small cache, and all access to it
 * synchronizes on the cache.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import com.solviria.app.reader.OnlineBookSource
import com.solviria.app.reader.OnlineChapterContent
import com.solviria.reader.nativ.online.ChapterList
import com.solviria.reader.nativ.online.HtmlChapter
import com.solviria.reader.nativ.online.NativeOnlineChapter
import com.solviria.reader.nativ.online.NativeOnlineChapterContent
import settings.Settings
import java.security.MessageDigest

internal class NativeOnlineChapterSource(
    bookKey: String,
    private val source: OnlineBookSource,
) : com.solviria.reader.nativ.online.OnlineBookSource {
    /**
     * Read once per instance, so a later settings change affects only newly created sources.
     */
    private val htmlEnabled = Settings.instance().htmlParseEnabled(bookKey)
    /**
     * Keeps the five most recently inserted parses.
     */
    private val htmlSnapshots = HtmlSnapshotCache()
    private val chapters = ChapterList(
        source.getChapters().map { NativeOnlineChapter(it.title, it.url) },
        0,
    )

    init {
        // Registered after chapters is initialized, so chapterList already returns a live list
        // when updates arrive.
        source.setChapterListener { updatedChapters, version ->
            chapterList.update(
                updatedChapters.map { NativeOnlineChapter(it.title, it.url) },
                version,
            )
        }
    }

    override val chapterList: ChapterList
        get() = chapters

    override fun getChapterText(chapterIndex: Int): String = source.getChapterContent(chapterIndex).textContent

    override fun getChapterContent(chapterIndex: Int): NativeOnlineChapterContent? {
        val sourceChapter = source.getChapterContent(chapterIndex) ?: return null
        // A null parse result means the plain source text is used below.
        val htmlChapter = if (htmlEnabled) parseHtml(chapterIndex, sourceChapter) else null
        return NativeOnlineChapterContent(
            textContent = htmlChapter?.text ?: sourceChapter.textContent,
            htmlChapter = htmlChapter,
        )
    }

    private fun parseHtml(
        chapterIndex: Int,
        sourceChapter: OnlineChapterContent,
    ): HtmlChapter? {
        val contentHtml = sourceChapter.contentHtml?.takeIf { it.isNotBlank() } ?: return null
        val chapter = chapterList.chapters.getOrNull(chapterIndex) ?: return null
        val url = chapter.url ?: return null
        // The index and URL together stop a reordered list from reusing another chapter's parse.
        val key = "$chapterIndex:$url"
        synchronized(htmlSnapshots) {
            // A cached parse is reused only while the text, base URL and HTML hash are unchanged.
            htmlSnapshots[key]?.takeIf {
                // The fingerprint is compared against the lowercase hex SHA-256 of the UTF-8 HTML
                // bytes, recomputed on every lookup.
                it.legacyText == sourceChapter.textContent &&
                    it.baseUrl == sourceChapter.baseUrl.ifBlank { url } &&
                    it.fingerprint == MessageDigest.getInstance("SHA-256")
                        .digest(contentHtml.toByteArray())
                        .joinToString(separator = "") { byte -> "%02x".format(byte) }
            }?.let { return it }
            // A failed parse is logged and yields null without being cached, so the next call
            // retries it.
            return runCatching {
                HtmlChapter.parseChapter(
                    chapterIndex = chapterIndex,
                    chapterUrl = url,
                    html = contentHtml,
                    legacyText = sourceChapter.textContent,
                    baseUrl = sourceChapter.baseUrl.ifBlank { url },
                )
            }.onFailure { e ->
                ReaderLogger.error("ReaderRepository", "在线 HTML 解析失败，使用旧正文", e)
            }.onSuccess { htmlSnapshots[key] = it }
                .getOrNull()
        }
    }
}
