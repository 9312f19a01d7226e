/*
 * Runs the reader on a two-chapter EPUB with a contents page through ReaderBooks, which imports
 * the file and opens it as the app does. The tests then drive the real menus and the contents
 * sheet with clicks, polling ReadBook's chapter index and the drawn page text. The first test
 * adds, lists, follows and removes one bookmark. The second adds three through the media
 * controller's bookmark repository and reads the order of the list's rows. The sheet's
 * RecyclerView is measured and laid out by hand at 1080 pixels wide so that its rows get view
 * holders.
 */
package com.solviria.app.reader.page

import android.view.View
import android.widget.TextView
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmarkDraft
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.reader.nativ.legado.model.ReadBook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Bookmarks from the reader: the more menu's bookmark adds one at the page shown, the contents
 * sheet lists it (the page's text under its chapter's title) and a tap on it shows its chapter
 * again, the same entry on that page removes it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderBookmarkTest {

    @Test
    fun aMoreMenuBookmarkIsListedJumpsToItsChapterAndIsRemovedOnThatPage() {
        val fragment = ReaderBooks.open(ReaderBooks.epub(toc = true)) as VisualReaderFragment
        val vm = fragment.viewModel
        ReaderBooks.shown(fragment)
        // The next-chapter button is tapped only once chapter 2 is laid out as the next chapter.
        ReaderBooks.waitFor("the next chapter laid out") { ReadBook.nextTextChapter?.position == 1 }
        ReaderBooks.showMenus(fragment)
        fragment.binding.ttsBottomMenu.findViewById<View>(R.id.nextChapterTv).performClick()
        ReaderBooks.waitFor("chapter 2 shown") { ReadBook.durChapterIndex == 1 && ReaderBooks.pageText().contains("Text of chapter 2") }

        ReaderBooks.moreMenuEntry(fragment, R.id.menu_bookmark)
        ReaderBooks.waitFor("bookmark listed") { vm.getBookmarks().value.size == 1 }
        val mark = vm.getBookmarks().value.single()
        assertEquals(vm.getCurrentBookId(), mark.bookId)
        // Chapter 2 is shown, so the CFI must point into the second spine item, /6/4.
        assertTrue(mark.cfi, mark.cfi!!.startsWith("epubcfi(/6/4!"))

        ReaderBooks.showMenus(fragment)
        fragment.binding.ttsBottomMenu.findViewById<View>(R.id.prevChapterTv).performClick()
        ReaderBooks.waitFor("chapter 1 shown") { ReadBook.durChapterIndex == 0 && ReaderBooks.pageText().contains("Text of chapter 1") }
        ReaderBooks.showMenus(fragment)
        // The contents button is tapped directly here; this is its first tap in the test, so the
        // throttle wait in contentsSheet is not needed.
        fragment.binding.readerTopMenu.findViewById<View>(R.id.iv_category).performClick()
        var sheet: CatalogueDialog? = null
        ReaderBooks.waitFor("contents sheet") {
            sheet = fragment.childFragmentManager.findFragmentByTag(CatalogueDialog.TAG) as? CatalogueDialog; sheet?.view != null
        }
        sheet!!.binding.bookmarkTabView.performClick()
        val list = sheet!!.binding.bookmarkList
        // Laying the list out at 1080 wide and at most 1920 high binds its rows, so
        // findViewHolderForAdapterPosition returns them; positions that get no view holder are
        // skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        val rows = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
        // Rows without bookmarkCardView are chapter headers; exactly one row must be a bookmark.
        val row = rows.single { it.findViewById<View>(R.id.bookmarkCardView) != null }
        // The row shows the page's text under its chapter's title.
        assertEquals("Chapter 2", rows.first().findViewById<TextView>(R.id.chapterTv).text.toString())
        val text = row.findViewById<TextView>(R.id.secondaryTv).text.toString()
        assertTrue(text, text.contains("Text of chapter 2."))
        // Chapter 1 is shown before this tap, so reaching chapter 2 shows that the tap navigated.
        row.findViewById<View>(R.id.bookmarkCardView).performClick()
        ReaderBooks.waitFor("the bookmark's chapter shown") { ReadBook.durChapterIndex == 1 && ReaderBooks.pageText().contains("Text of chapter 2") }

        // On the bookmarked page the menu's bookmark row offers to delete it.
        val menu = ReaderBooks.moreMenuEntry(fragment, R.id.menu_bookmark)
        assertTrue(fragment.getString(com.solviria.app.resource.R.string.str_delete_bookmark) in com.solviria.app.page.Pages.texts(menu))
        ReaderBooks.waitFor("bookmark removed") { vm.getBookmarks().value.isEmpty() }
    }

    /** A bookmark without a CFI (e.g. one synced from elsewhere) lists after the chapters' ones, which keep the book's order. */
    @Test
    fun aBookmarkWithoutACfiIsListedAfterTheChaptersBookmarks() {
        val fragment = ReaderBooks.open(ReaderBooks.epub(toc = true)) as VisualReaderFragment
        val vm = fragment.viewModel
        ReaderBooks.shown(fragment)
        // Each bookmark is waited for before the next is added, at least 5 ms later; chapter 2's
        // is added first and the CFI-less one second, so the expected order cannot come from the
        // order of adding.
        listOf("epubcfi(/6/4!/4/2/1:0)" to "In chapter 2", null to "Without a place", "epubcfi(/6/2!/4/2/1:0)" to "In chapter 1").forEachIndexed { i, (cfi, text) ->
            Thread.sleep(5)
            Reader.getMediaController()!!.bookmarkRepository.addBookmark(ReaderBookmarkDraft(vm.getCurrentBookId(), ReaderBookmarkType.EPUB, "", cfi = cfi, content = text))
            ReaderBooks.waitFor("bookmark ${i + 1} listed") { vm.getBookmarks().value.size == i + 1 }
        }
        // contentsSheet measures the catalogue list; the bookmark list is measured here after
        // switching tabs.
        val (sheet, _) = ReaderBooks.contentsSheet(fragment)
        sheet.binding.bookmarkTabView.performClick()
        val list = sheet.binding.bookmarkList
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        val shown = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.secondaryTv)?.text?.toString() }
        // Chapter 1's CFI, /6/2, lists before chapter 2's, /6/4, although it was added last; the
        // bookmark without a CFI goes after both.
        assertEquals(listOf("In chapter 1", "In chapter 2", "Without a place"), shown)
    }
}
