package com.solviria.reader.nativ

import com.solviria.app.reader.page.ReaderBooks
import com.solviria.reader.nativ.legado.model.ReadBook
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Reading in the native engine: a book opened from the shelf lays out its first chapter and turns pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeReadingJobTest {

    @Test
    fun txtOpensAtItsFirstPageAndTurnsToTheNext() {
        val file = File(ReaderBooks.app.cacheDir, "long.txt").apply {
            writeText((1..2).joinToString("\n") { "第${it}章 标题$it\n" + "这是第${it}章的正文，足够长以排成好几页。\n".repeat(300) })
        }
        val nav = ReaderBooks.shown(ReaderBooks.open(file))
        assertEquals(0, ReadBook.durChapterIndex)
        assertEquals(0, ReadBook.durPageIndex)
        assertTrue("pages=${ReadBook.curTextChapter?.pageSize}", ReadBook.curTextChapter!!.pageSize > 1)
        val before = nav.currentLocator.value
        assertTrue(before.href.toString(), before.href.toString().contains("readium-txt-chapter-0"))

        assertTrue(nav.goForward(animated = false))
        assertEquals(1, ReadBook.durPageIndex)
        val after = nav.currentLocator.value
        assertTrue("${before.locations.progression} -> ${after.locations.progression}",
            after.locations.progression!! > (before.locations.progression ?: 0.0))
        // A tap turns through the view's page delegate (the animated turn).
        assertTrue(nav.goForward(animated = true))
        assertEquals(2, ReadBook.durPageIndex)
    }

    @Test
    fun epubOpensAtItsFirstChapterAndSplitsNoWordAtALineEnd() {
        val nav = ReaderBooks.shown(ReaderBooks.open(ReaderBooks.epub(more = 3)))
        assertEquals(0, ReadBook.durChapterIndex)
        assertTrue(nav.currentLocator.value.href.toString(), nav.currentLocator.value.href.toString().endsWith("c1.xhtml"))
        assertTrue(ReadBook.curTextChapter!!.content.contains("Text of chapter 1"))
        val lines = ReadBook.curTextChapter!!.getPage(0)!!.lines.map { ReaderBooks.lineText(it) }
        assertTrue(lines.toString(), lines.size > 4)
        lines.zipWithNext().forEach { (a, b) -> assertFalse("$a|$b", a.last().isLetter() && b.first().isLetter()) }
    }
}
