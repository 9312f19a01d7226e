/*
 * Drives the catalogue sheet and the reader's bottom bar on generated TXT books. The first test
 * builds the sheet with a listener that records which link a picked row hands back. The third test
 * uses the sheet the reader opens and follows the pick into ReadBook's chapter index and the
 * page's text. After each click, the checks wait with ReaderBooks.waitFor rather than asserting at
 * once.
 */
package com.solviria.app.reader.widget

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.reader.nativ.legado.model.ReadBook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Link
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The table of contents of the open book: its chapters as rows, a picked chapter shown in the reader, the empty bookmark tab; the bottom bar's chapter views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogueJumpTest {

    @Test
    fun pickingChapterTwoHandsItsLinkToTheReaderAndClosesTheSheet() {
        // A five-chapter book gives five table-of-contents links, one per chapter.
        val fragment = ReaderBooks.open(ReaderBooks.txt(5))
        val toc = fragment.viewModel.getRepositoryInfo().publication.tableOfContents
        assertEquals(5, toc.size)
        val picked = mutableListOf<Link?>()
        // The listener records every link it receives, so the test can later check that exactly
        // one pick arrived.
        val dialog = CatalogueDialog.newInstance(toc, object : CatalogueDialog.Listener {
            override fun onLinkSelected(link: Link?) { picked += link }
            override fun onBookmarkSelected(bookmark: ReaderBookmark) = Unit
        }, currentLink = toc[0])
        dialog.show(fragment.parentFragmentManager, CatalogueDialog.TAG)
        ReaderBooks.waitFor("sheet") { dialog.view != null }

        val list = dialog.binding.catalogueList
        // The list is measured and laid out by hand at a width of 1080 so its rows exist and can
        // be looked up by adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        assertEquals(5, list.adapter!!.itemCount)
        // Position 1 is the second link; the row's title text must equal that link's title.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(toc[1].title, row.findViewById<TextView>(R.id.tv_link_title).text.toString())
        assertTrue(toc[1].title!!, toc[1].title!!.contains("第2章"))
        // The current index is 0 because the sheet was given the first link as currentLink.
        assertEquals(0, dialog.getCurrentIndex())

        // The click dismisses the sheet, hands over toc[1] once, and moves the current index to 1.
        row.performClick()
        ReaderBooks.waitFor("sheet closed") { !dialog.isAdded }
        assertEquals(listOf(toc[1]), picked)
        assertEquals(1, dialog.getCurrentIndex())
    }

    @Test
    fun theBookmarkTabOfABookWithoutBookmarksShowsItsEmptyText() {
        val fragment = ReaderBooks.open(ReaderBooks.txt(2))
        // No currentLink is passed here, and the book has no bookmarks, so the bookmark tab should
        // show its empty layout.
        val dialog = CatalogueDialog.newInstance(fragment.viewModel.getRepositoryInfo().publication.tableOfContents, object : CatalogueDialog.Listener {
            override fun onLinkSelected(link: Link?) = Unit
            override fun onBookmarkSelected(bookmark: ReaderBookmark) = Unit
        })
        dialog.show(fragment.parentFragmentManager, CatalogueDialog.TAG)
        ReaderBooks.waitFor("sheet") { dialog.view != null }
        // On the contents tab, before the switch, the empty layout is not visible.
        assertFalse(dialog.binding.emptyLayout.visibility == View.VISIBLE)
        dialog.binding.bookmarkTabView.performClick()
        assertEquals(View.VISIBLE, dialog.binding.bookmarkListContainer.visibility)
        assertEquals(View.VISIBLE, dialog.binding.emptyLayout.visibility)
        assertEquals(dialog.getString(com.solviria.app.resource.R.string.str_reader_bookmark_empty), dialog.binding.emptyTitleText.text.toString())
    }

    @Test
    fun theContentsPickAndTheBottomBarsChapterViewsShowThatChaptersText() {
        val fragment = ReaderBooks.open(ReaderBooks.txt(3))
        ReaderBooks.shown(fragment)
        val (dialog, list) = ReaderBooks.contentsSheet(fragment)
        assertEquals(3, list.adapter!!.itemCount)
        // Its Close reads at 3:1 or more on what the sheet's own window draws behind it (its window is see-through).
        val close = Pages.label(dialog.requireView(), dialog.getString(com.solviria.app.resource.R.string.str_close)) as TextView
        // The Close label is checked against the colour drawn most under it, which the existing
        // note says is the sheet's own see-through window.
        Pages.assertReadable(close, Pages.mostDrawn(close))
        // Picking row 1 closes the sheet and moves the reader to chapter index 1. This is
        // confirmed by both ReadBook's index and chapter 2's body text on the page.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ReaderBooks.waitFor("the sheet closed") { !dialog.isAdded }
        ReaderBooks.waitFor("chapter 2's text on the page") { ReadBook.durChapterIndex == 1 && ReaderBooks.pageText().contains("这是第2章的正文") }

        // The bottom bar's chapter views (once the neighbouring chapters are laid out): next, then previous.
        ReaderBooks.waitFor("neighbours laid out") { ReadBook.prevTextChapter?.position == 0 && ReadBook.nextTextChapter?.position == 2 }
        // The menus are shown before each bottom-bar click. Next goes from index 1 to 2, then
        // previous goes back to 1, each checked by index and page text.
        ReaderBooks.showMenus(fragment)
        fragment.binding.ttsBottomMenu.findViewById<View>(R.id.nextChapterTv).performClick()
        ReaderBooks.waitFor("chapter 3's text on the page") { ReadBook.durChapterIndex == 2 && ReaderBooks.pageText().contains("这是第3章的正文") }
        ReaderBooks.showMenus(fragment)
        fragment.binding.ttsBottomMenu.findViewById<View>(R.id.prevChapterTv).performClick()
        ReaderBooks.waitFor("chapter 2's text again") { ReadBook.durChapterIndex == 1 && ReaderBooks.pageText().contains("这是第2章的正文") }
    }
}
