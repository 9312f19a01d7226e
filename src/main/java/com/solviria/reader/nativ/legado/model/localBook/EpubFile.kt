package com.solviria.reader.nativ.legado.model.localBook

import com.solviria.reader.nativ.css.CssParser
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import htmlparser.HtmlParser
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import reader.html.ChapterBuilder

/**
 * Reads the chapters of an EPUB file (a zip: META-INF/container.xml names the package document,
 * whose folder the chapter hrefs are relative to) and turns each chapter's XHTML into paragraphs
 * with [ChapterBuilder], its linked and inline stylesheets applied. Parsed chapters are kept per
 * book while at least one reading session on that file is open.
 */
object EpubFile {

    /** One parsed chapter: its `<body>` and what [ChapterBuilder] made of it. */
    data class ChapterSource(val root: Element, val content: ChapterBuilder.BuildResult)

    private val sessionIds = AtomicLong(0)
    private val sessions = ConcurrentHashMap<String, MutableSet<Long>>()
    private val chapterCache = ConcurrentHashMap<String, ChapterSource>()
    private val packageDirs = ConcurrentHashMap<String, String>()

    /** Starts a reading session on the file at [path]; the id closes it again. */
    fun openSession(path: String): Long {
        val id = sessionIds.incrementAndGet()
        sessions.compute(path) { _, open -> (open ?: ConcurrentHashMap.newKeySet()).apply { add(id) } }
        return id
    }

    fun isSessionActive(path: String, sessionId: Long?): Boolean =
        sessionId != null && sessions[path]?.contains(sessionId) == true

    /** Ends session [sessionId]; with the last session of [path] its parsed chapters are dropped. */
    fun closeSession(path: String, sessionId: Long) {
        sessions.computeIfPresent(path) { _, open ->
            open.remove(sessionId)
            if (open.isEmpty()) {
                packageDirs.remove(path)
                chapterCache.keys.removeAll { it.startsWith("$path#") }
                null
            } else {
                open
            }
        }
    }

    /** The chapter's text: its paragraphs, one per line; null when the chapter can't be read. */
    fun getContent(book: Book, chapter: BookChapter): String? = getParsedChapter(book, chapter)?.text

    fun getParsedChapter(book: Book, chapter: BookChapter): ChapterBuilder.BuildResult? =
        getChapterSource(book, chapter)?.content

    fun parseChapter(book: Book, chapter: BookChapter): ChapterBuilder.BuildResult? = getParsedChapter(book, chapter)

    /** The parsed chapter, from the cache or read now; null when the file or chapter can't be read. */
    fun getChapterSource(book: Book, chapter: BookChapter): ChapterSource? {
        val key = cacheKey(book, chapter)
        chapterCache[key]?.let { return it }
        val source = runCatching { readChapter(book, chapter) }.getOrNull() ?: return null
        chapterCache[key] = source
        return source
    }

    /** The chapter's parse if it is cached; null otherwise (nothing is read). */
    fun cachedChapterDocument(book: Book, chapter: BookChapter): ChapterBuilder.BuildResult? =
        chapterCache[cacheKey(book, chapter)]?.content

    /** Reads and caches the chapter's parse unless it is cached already. */
    fun cacheChapterDocument(book: Book, chapter: BookChapter) {
        getChapterSource(book, chapter)
    }

    /** Parses the chapter again, e.g. after the reader changed what it shows (opened details). */
    fun syncChapterCache(book: Book, chapter: BookChapter) {
        chapterCache.remove(cacheKey(book, chapter))
        getChapterSource(book, chapter)
    }

    private fun cacheKey(book: Book, chapter: BookChapter) = "${book.bookUrl}#${chapter.index}"

    /**
     * The bytes of image [src] in the book's zip: [src] as an entry path (as the chapter's image
     * columns carry it), else relative to the package document's folder; null when the file or
     * the entry can't be read.
     */
    fun getImage(book: Book, src: String): InputStream? {
        val file = File(book.bookUrl)
        if (!file.isFile) return null
        return runCatching {
            ZipFile(file).use { zip ->
                val dir = packageDirs.getOrPut(book.bookUrl) { packageDir(zip) }
                val path = src.substringBefore('#').substringBefore('?').removePrefix("/")
                val entry = listOf(path, normalize(path), normalize(dir + path))
                    .firstNotNullOfOrNull { zip.getEntry(it) } ?: return@use null
                ByteArrayInputStream(zip.getInputStream(entry).use { it.readBytes() })
            }
        }.getOrNull()
    }

    private fun readChapter(book: Book, chapter: BookChapter): ChapterSource? {
        val file = File(book.bookUrl)
        if (!file.isFile) return null
        ZipFile(file).use { zip ->
            val dir = packageDirs.getOrPut(book.bookUrl) { packageDir(zip) }
            val href = chapter.url.substringBefore('#')
            val entryName = listOf(href, dir + href).firstOrNull { zip.getEntry(it) != null } ?: return null
            val html = zip.getInputStream(zip.getEntry(entryName)).use { String(it.readBytes(), Charsets.UTF_8) }
            val document = HtmlParser.parse(html, entryName)
            val entryDir = entryName.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
            val css = StringBuilder()
            document.select("link[rel~=(?i)stylesheet][href]").forEach { link ->
                val cssEntry = normalize(entryDir + link.attr("href"))
                zip.getEntry(cssEntry)?.let { entry ->
                    css.append(zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }).append('\n')
                }
            }
            document.select("style").forEach { css.append(it.data()).append('\n') }
            val body = document.body()
            val result = ChapterBuilder.convert(
                ChapterBuilder.HtmlInput(
                    bookId = book.bookUrl.hashCode(),
                    chapterIndex = chapter.index,
                    chapterHref = entryName,
                    fileName = entryName.substringAfterLast('/'),
                    bodyElement = body,
                    inlineCss = css.takeIf { it.isNotBlank() }?.let { CssParser.parseStylesheet(it.toString()) },
                )
            )
            return ChapterSource(body, result)
        }
    }

    /** Folder of the package document named by META-INF/container.xml ("" at the zip's root). */
    private fun packageDir(zip: ZipFile): String {
        val container = zip.getEntry("META-INF/container.xml") ?: return ""
        val xml = zip.getInputStream(container).use { String(it.readBytes(), Charsets.UTF_8) }
        val opfPath = Jsoup.parse(xml, "", Parser.xmlParser()).selectFirst("rootfile[full-path]")?.attr("full-path").orEmpty()
        return opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
    }

    /** Resolves "." and ".." segments of a zip entry path. */
    private fun normalize(path: String): String {
        val out = ArrayDeque<String>()
        path.split('/').forEach { part ->
            when (part) {
                "", "." -> Unit
                ".." -> out.removeLastOrNull()
                else -> out.addLast(part)
            }
        }
        return out.joinToString("/")
    }
}
