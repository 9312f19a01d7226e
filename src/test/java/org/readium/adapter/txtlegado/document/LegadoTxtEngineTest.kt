/*
 * Writes small TXT books into a temporary folder and runs them through the chapter parser, the
 * content loader, the encoding detector, the book state resolver and the engine that ties them
 * together. One regex finds titles. The body filler is sized so that each threshold named in a
 * test falls clearly on one side. Chapters are read back through their byte offsets, so most tests
 * check offsets and text together.
 */
package org.readium.adapter.txtlegado.document

import app.book.Chapter
import content.DefaultChapterContentLoader
import data.TxtBookData
import encoding.DefaultEncodingDetector
import java.io.File
import java.nio.charset.Charset
import java.util.regex.Pattern
import kotlinx.coroutines.runBlocking
import model.Book
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.txtlegado.document.legado.LegadoTxtEngine
import org.readium.adapter.txtlegado.document.legado.LegadoTxtEngineImpl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.chapter.TxtChapterParser
import state.DefaultBookStateResolver

/** TXT engine: encoding detection, chapter splitting, chapter text, the parse cache. */
@RunWith(RobolectricTestRunner::class)
class LegadoTxtEngineTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A title is a whole line made of 第, one to four characters, then 章; MULTILINE lets ^ and $
     * match at every line.
     */
    private val titles = Pattern.compile("^第.{1,4}章.*$", Pattern.MULTILINE)
    /**
     * Sixteen characters repeated eight times, plus a newline: 129 characters, or 385 bytes in
     * UTF-8.
     */
    private val body = "天地玄黄宇宙洪荒日月盈昃辰宿列张".repeat(8) + "\n"

    private fun txt(text: String, charset: Charset = Charsets.UTF_8, prefix: ByteArray = ByteArray(0)): File =
        tmp.newFile().apply { writeBytes(prefix + text.toByteArray(charset)) }

    /**
     * Parses as UTF-8; a null pattern means no titles are looked for.
     */
    private fun parse(file: File, pattern: Pattern? = titles) = TxtChapterParser(app).parseChapters(file, Charsets.UTF_8, pattern).chapters

    /**
     * Loads one chapter's text through the content loader, using a book that names UTF-8.
     */
    private fun read(file: File, chapter: Chapter) =
        DefaultChapterContentLoader().getContent(TxtBookData(Book(path = file.path, charsetName = "UTF-8"), file, emptyList()), chapter, true)

    @Test
    fun txtFileOpensIntoChaptersAndReadsBackChapterText() = runBlocking {
        val file = txt("第1章 开端\n${body}第2章 继续\n${body}")
        val engine = LegadoTxtEngineImpl(app)
        val opened = engine.open(file.path)
        assertTrue("open failed: $opened", opened is Try.Success)
        val data = opened.getOrNull()!!
        assertEquals(listOf("第1章 开端", "第2章 继续"), data.chapters.map { it.title })
        assertEquals(body, engine.getChapterContent(data, data.chapters[1]).getOrNull())
    }

    @Test
    fun titlesSplitChaptersAndAShortPrefaceOpensTheFirstOne() {
        val file = txt("序\n第1章 开端\n${body}第2章 继续\n${body}")
        val chapters = parse(file)
        assertEquals(listOf("第1章 开端", "第2章 继续"), chapters.map { it.title })
        // The preface is not counted as a chapter, so indexes start at 0 with the first title.
        assertEquals(listOf(0, 1), chapters.map { it.chapterIndex })
        // The two-character preface is read as the start of the first chapter, ahead of its body.
        assertEquals("序\n${body}", read(file, chapters[0]))
        assertEquals(body, read(file, chapters[1]))
    }

    @Test
    fun aTitleWithin100CharsOfThePreviousOneIsNotAChapter() {
        // Only 短 and a newline, two characters, lie between the titles, so the second title is not
        // split off.
        val file = txt("第1章 开端\n短\n第2章 太近\n${body}")
        assertEquals(listOf("第1章 开端"), parse(file).map { it.title })
    }

    @Test
    fun aPrefaceOf150CharsOrMoreBecomesItsOwnChapter() {
        // The two bodies make a 258-character preface, over the 150 limit.
        val file = txt(body + body + "第1章 开端\n${body}")
        val chapters = parse(file)
        assertEquals(listOf("", "第1章 开端"), chapters.map { it.title })
        assertTrue(chapters[0].isPreface)
        // Trailing whitespace is ignored on both sides of the comparison.
        assertEquals((body + body).trimEnd(), read(file, chapters[0]).trimEnd())
    }

    @Test
    fun aChapterOver100KBIsSplitIntoNumberedParts() {
        // Each line is 61 characters and 181 bytes in UTF-8, since each 甲 takes three bytes.
        val line = "甲".repeat(60) + "\n"
        // Chapter 1 has 170 lines (30,770 bytes) and stays whole; chapter 2 has 700 lines (126,700
        // bytes) and has to be cut.
        val file = txt("第1章 一\n" + line.repeat(170) + "第2章 二\n" + line.repeat(700) + "第3章 三\n${body}")
        val chapters = parse(file).map { it.title }
        assertTrue(chapters.toString(), chapters.containsAll(listOf("第2章 二(1)", "第2章 二(2)", "第2章 二(3)")))
        assertEquals("第3章 三", chapters.last())
    }

    @Test
    fun theLastLineIsReadWhenTheFileEndsExactlyAtTheReadBuffer() {
        val line = "a".repeat(99) + "\n"
        // Each of the eight chapters is a 12-byte title plus 60,000 bytes, and the ninth title
        // adds 12 more, for 480,108 bytes.
        val head = (1..8).joinToString("") { "第${it}章 节\n" + line.repeat(600) } + "第9章 末\n"
        // Three bytes are held back for the final end, which leaves 31,889.
        val rest = 512000 - head.toByteArray().size - 3
        // 318 full lines fill 31,800 bytes, 88 b's and a newline fill 89, and end brings the total
        // to 512,000 with no newline at the end.
        val file = txt(head + line.repeat(rest / 100) + "b".repeat(rest % 100 - 1) + "\n" + "end")
        assertEquals(512000L, file.length())
        val last = parse(file).last()
        assertEquals("第9章 末", last.title)
        // The last chapter ends at the file's last byte, so the unterminated line is included.
        assertEquals(file.length(), last.chapterByteEndOffsetInBook)
        assertTrue(read(file, last).endsWith("\nend"))
    }

    @Test
    fun withoutTitlesTheBookIsCutInto40KPiecesAtLineEnds() {
        // 1000 lines of 100 bytes make 100,000 bytes, with no titles to split on.
        val file = txt(("x".repeat(99) + "\n").repeat(1000))
        val pieces = parse(file, null)
        assertEquals(3, pieces.size)
        val bytes = file.readBytes()
        assertTrue(pieces.all { it.isPreface })
        // For every piece except the last, the byte at its end offset is a newline.
        assertTrue(pieces.dropLast(1).all { bytes[it.chapterByteEndOffsetInBook!!.toInt()] == '\n'.code.toByte() })
        assertEquals(file.length(), pieces.last().chapterByteEndOffsetInBook)
        assertEquals(pieces[0].chapterByteEndOffsetInBook, pieces[1].chapterByteStartOffsetInBook)
    }

    @Test
    fun aUtf8BomIsSkippedByChapterOffsets() {
        val file = txt("第1章 开端\n${body}", prefix = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
        val first = parse(file).single()
        // The byte offset skips the three mark bytes, while the character offset skips the single
        // character they decode to.
        assertEquals(3L, first.chapterByteStartOffsetInBook)
        assertEquals(1L, first.chapterCharStartOffsetInBook)
        assertEquals(body, read(file, first))
    }

    @Test
    fun encodingIsTakenFromTheBomOrElseDetected() {
        val text = "第一章 春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。\n".repeat(20)
        val detector = DefaultEncodingDetector()
        // The FF FE mark comes first, and 512000 is the sample size passed to the detector.
        val bom = detector.detect(txt(text, Charsets.UTF_16LE, byteArrayOf(0xFF.toByte(), 0xFE.toByte())), 512000)
        assertEquals(Charsets.UTF_16LE, bom.charset)
        assertEquals(Charsets.UTF_8, detector.detect(txt(text), 512000).charset)
        val gbk = detector.detect(txt(text, Charset.forName("GBK")), 512000)
        // For GBK, the check is that the sample decodes back to the original text.
        assertEquals(text, gbk.sampleContent)
    }

    @Test
    fun cachedChaptersAreKeptUntilTheFileContentChanges() {
        val file = txt("第1章 开端\n${body}")
        val resolver = DefaultBookStateResolver()
        // With no cached book, the file needs parsing, but there is nothing to delete.
        val fresh = resolver.resolve(null, file)
        assertEquals(true to false, fresh.needParse to fresh.needDelete)
        val cached = Book(path = file.path, md5 = fresh.md5, lastModified = file.lastModified(), length = file.length(), chapterCount = 1)
        file.setLastModified(file.lastModified() - 60_000)
        // Moving the modification time back a minute leaves the content unchanged, so no reparse
        // is asked for.
        assertEquals(false, resolver.resolve(cached, file).needParse)
        // Appending one character changes the length and the content, so the cached chapters must
        // be deleted and the file parsed again.
        file.appendText("新")
        val changed = resolver.resolve(cached, file)
        assertEquals(true to true, changed.needParse to changed.needDelete)
    }

    @Test
    fun documentTextIsTheTitleLineAndIndentedParagraphsAsTheReaderLaysThemOutAndIsEmptyOutOfRange() = runBlocking {
        val chapter = Chapter(title = "第1章 开端")
        val engine = object : LegadoTxtEngine {
            override suspend fun getChapterContent(data: TxtBookData, chapter: Chapter, removeTitle: Boolean): Try<String, ReadError> =
                Try.success("\u3000第1章 开端\n\n\u3000\u3000春眠不觉晓 \n  处处闻啼鸟\n")
        }
        val doc = LegadoTxtDocument(TxtBookData(Book(path = "/b.txt"), File("/b.txt"), listOf(chapter)), engine)
        // The title loses its indent and the blank line is dropped. Each paragraph is trimmed and
        // indented by two ideographic spaces, and the lines are joined with no trailing newline.
        assertEquals("第1章 开端\n\u3000\u3000春眠不觉晓\n\u3000\u3000处处闻啼鸟", doc.extractChapterText(0).getOrNull())
        // An index past the only chapter gives an empty string, not a failure.
        assertEquals("", doc.extractChapterText(1).getOrNull())
    }
}
