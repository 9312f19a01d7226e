package com.solviria.app.reader.widget

import android.view.View
import android.widget.TextView
import com.solviria.app.page.Pages
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.widget.searchcontent.SearchContentDialog
import com.solviria.reader.nativ.legado.model.ReadBook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Search in the open book, from the more menu's search entry: a keyword of chapter 2 is listed
 * under its chapter's title, a tapped row shows chapter 2 in the reader with the hit marked, the
 * search bar's next and previous mark the hit they show, the bar opens the panel again (also while
 * it is open), a keyword found nowhere lists nothing and says so; leaving the search (the bar's
 * back, which returns to where reading was, or stay here) clears the mark. The bar's words, the count and the panel's
 * Cancel read, by day and on a dark phone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderSearchTest {

    /** The search waits out a debounce on the main looper, so its clock is moved on while waiting. */
    private fun waitFor(what: String, cond: () -> Boolean) =
        ReaderBooks.waitFor(what) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); cond() }

    private fun panel(fragment: VisualReaderFragment): SearchContentDialog {
        var dialog: SearchContentDialog? = null
        waitFor("search panel") { dialog = fragment.childFragmentManager.findFragmentByTag("searchDialog") as? SearchContentDialog; dialog?.view != null }
        return dialog!!
    }

    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The search mark's chars on the page shown, as their text and where the first stands; null when none is. */
    private fun marked() = ReaderBooks.searchMarked()

    /**
     * The search bar's five words and the count toast each stand at least 3:1 from the colour most drawn behind them (the
     * bar's words as the window draws them; the toast as it draws itself, as it hides a few seconds after a hit is shown).
     */
    private fun assertBarAndCountReadable(fragment: VisualReaderFragment) {
        val window = fragment.requireActivity().window.decorView
        val toast = fragment.binding.searchCountToast
        val bar = fragment.binding.statusBar
        val words = listOf(bar.tvSearchPreProgress, bar.tvSearchContinue, bar.tvSearchPreResult, bar.tvSearchNextResult, bar.tvSearchStayHere, toast)
        for (word in words) Pages.assertReadable(word, Pages.mostDrawn(word, if (word === toast) toast else window))
    }

    /** The panel's Cancel reads at 3:1 or more on what its own window draws behind it (its window is see-through). */
    private fun assertPanelReadable(dialog: SearchContentDialog) = dialog.requireView().findViewById<TextView>(R.id.search_cancel).let { Pages.assertReadable(it, Pages.mostDrawn(it)) }

    /** The search bar's next and previous (throttled for 500 ms) each mark the hit they show: after the one at [tapped], then it again. */
    private fun nextAndPrevious(fragment: VisualReaderFragment, keyword: String, tapped: Long) {
        Thread.sleep(600)
        fragment.binding.statusBar.searchNextResult.performClick()
        waitFor("the next hit marked") { marked().let { it != null && it.first == keyword && it.second > tapped } }
        Thread.sleep(600)
        fragment.binding.statusBar.searchPreResult.performClick()
        waitFor("the tapped hit marked again") { marked() == keyword to tapped }
    }

    @Test
    fun aKeywordOfChapterTwoIsListedUnderItsTitleATappedRowShowsItAndAnUnknownOneListsNothing() {
        val fragment = ReaderBooks.open(ReaderBooks.txt(4)) as VisualReaderFragment
        ReaderBooks.shown(fragment)
        ReaderBooks.moreMenuEntry(fragment, R.id.menu_search_content)
        var dialog = panel(fragment)
        dialog.requireView().findViewById<TextView>(R.id.searchBooksEt).setText(" 第2章的正文 ")
        waitFor("result rows") { dialog.resultAdapter.itemCount > 1 }
        assertPanelReadable(dialog)

        val shown = rows(dialog.requireView().findViewById(R.id.searchRecyclerView))
        val header = shown.first().findViewById<TextView>(R.id.chapterTv).text.toString()
        assertTrue(header, header.contains("第2章"))
        val result = shown[3].findViewById<TextView>(R.id.tvResult)
        assertTrue(result.text.toString(), result.text.contains("第2章的正文"))
        result.performClick()
        waitFor("panel closed") { !dialog.isAdded }
        waitFor("chapter 2 in the reader") { ReadBook.durChapterIndex == 1 && ReaderBooks.pageText().contains("这是第2章的正文") }
        waitFor("the hit marked on its page") { marked()?.first == "第2章的正文" }
        val tapped = marked()!!.second
        assertEquals("3/40", fragment.binding.searchCountToast.text.toString())
        assertBarAndCountReadable(fragment)
        nextAndPrevious(fragment, "第2章的正文", tapped)

        // The search bar's "continue" opens the panel again, and again while it is open.
        fragment.binding.statusBar.searchContinue.performClick()
        dialog = panel(fragment)
        Thread.sleep(600) // the bar's clicks are throttled for 500 ms
        fragment.binding.statusBar.searchContinue.performClick()
        dialog = panel(fragment)

        // A keyword found nowhere: the search ends with no rows and says so.
        dialog.requireView().findViewById<TextView>(R.id.searchBooksEt).setText("第9章")
        val noResult = dialog.requireView().findViewById<TextView>(R.id.noSearchResultTv)
        waitFor("the no-result text") { noResult.visibility == View.VISIBLE }
        assertTrue(noResult.text.toString(), noResult.text.contains("第9章"))
        assertEquals(0, dialog.resultAdapter.itemCount)

        // The panel closed (back), the hit is still marked; the bar's back leaves the search, clears the mark and goes back to chapter 1.
        dialog.requireDialog().cancel()
        waitFor("panel closed") { !dialog.isAdded }
        assertEquals("第2章的正文" to tapped, marked())
        Thread.sleep(600)
        fragment.binding.statusBar.searchPreProgress.performClick()
        waitFor("the mark cleared, back in chapter 1") { marked() == null && ReadBook.durChapterIndex == 0 && ReaderBooks.pageText().contains("这是第1章的正文") }
    }

    /** On a dark phone, the bar's words and the count read at night too. */
    @Test
    @Config(qualifiers = "night")
    fun aHitInAnEpubIsMarkedOnItsPageAndStayHereClearsTheMark() {
        val fragment = ReaderBooks.open(ReaderBooks.epub(more = 6)) as VisualReaderFragment
        ReaderBooks.shown(fragment)
        ReaderBooks.moreMenuEntry(fragment, R.id.menu_search_content)
        val dialog = panel(fragment)
        dialog.requireView().findViewById<TextView>(R.id.searchBooksEt).setText("of chapter 2")
        waitFor("result rows") { dialog.resultAdapter.itemCount > 3 }
        assertPanelReadable(dialog)
        rows(dialog.requireView().findViewById(R.id.searchRecyclerView))[2].findViewById<TextView>(R.id.tvResult).performClick()
        waitFor("the hit marked on its page") { ReadBook.durChapterIndex == 1 && marked()?.first == "of chapter 2" }
        assertBarAndCountReadable(fragment)
        nextAndPrevious(fragment, "of chapter 2", marked()!!.second)

        // Stay here leaves the search on the hit's page, with no mark.
        Thread.sleep(600)
        fragment.binding.statusBar.searchStayHere.performClick()
        waitFor("the mark cleared") { marked() == null }
        repeat(10) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        assertEquals(1, ReadBook.durChapterIndex)
        assertTrue(ReaderBooks.pageText(), ReaderBooks.pageText().contains("Paragraph 2 of chapter 2"))
        assertEquals(null, marked())
    }
}
