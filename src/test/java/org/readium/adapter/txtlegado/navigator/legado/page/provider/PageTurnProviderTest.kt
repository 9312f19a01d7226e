/*
 * Builds text chapters with a set number of pages, wraps them in a fake data source, and asks
 * PageTurnProvider which page comes next or whether a turn is allowed. A chapter built with
 * completed false never has completeLayout called on it.
 */
package org.readium.adapter.txtlegado.navigator.legado.page.provider

import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.adapter.txtlegado.navigator.legado.help.appCtx
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Page turning at chapter edges: which page comes next and when a turn is refused. */
@RunWith(RobolectricTestRunner::class)
class PageTurnProviderTest {

    /**
     * hasNext defaults to whether a next chapter exists, but it can be set on its own, so a source
     * can claim a next chapter that is not loaded.
     */
    private class Source(
        override var pageIndex: Int,
        override val currentChapter: TextChapter?,
        override val nextChapter: TextChapter? = null,
        override val prevChapter: TextChapter? = null,
        override val isScroll: Boolean = false,
        private val hasNext: Boolean = nextChapter != null,
    ) : ReadingDataSource {
        override fun hasNextChapter() = hasNext
        override fun hasPrevChapter() = prevChapter != null
        /**
         * Content updates do nothing, so only page lookup and turn decisions are exercised.
         */
        override fun upContent(relativePosition: Int, resetPageOffset: Boolean) = Unit
    }

    private fun chapter(title: String, pages: Int, completed: Boolean = true) =
        TextChapter(BookChapter(title = title), 0, title, 3).apply {
            // Each page's text is the title and its index, so the assertions can tell pages apart.
            repeat(pages) { addPage(TextPage(text = "$title-$it")) }
            if (completed) completeLayout()
        }

    private fun provider(source: Source): PageTurnProvider {
        // The shared appCtx is set to the test application before each provider is built.
        appCtx = RuntimeEnvironment.getApplication()
        return PageTurnProvider(source)
    }

    @Test
    fun nextPageCrossesIntoTheNextChapterOnlyWhenThisOneIsLaidOut() {
        val a = chapter("A", 2)
        val b = chapter("B", 1)
        assertSame(a.getPage(1), provider(Source(0, a, b)).nextPage())
        // From the last page of A, the next page is B's first.
        assertSame(b.getPage(0), provider(Source(1, a, b)).nextPage())
        val growing = chapter("C", 2, completed = false)
        // While C's layout is not complete, the next page has text C and is not taken from B.
        assertEquals("C", provider(Source(1, growing, b)).nextPage().text)
    }

    @Test
    fun turnsAreRefusedWhenTheNeighbourChapterIsNotReady() {
        val cur = chapter("B", 1)
        assertFalse(provider(Source(0, cur, prevChapter = chapter("A", 1, completed = false))).movePrev(false))
        val scroll = Source(0, cur, isScroll = true, hasNext = true)
        // In scroll mode, with a next chapter claimed but not loaded, moving forward is refused.
        assertFalse(provider(scroll).moveNext(false))
    }
}
