package com.solviria.app.reader.widget

import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.widget.searchcontent.ChapterItem
import com.solviria.app.reader.widget.searchcontent.SearchResultItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Search in the open book: the reader's search over a TXT book's chapters, results under a chapter header, a result jumps. */
@RunWith(RobolectricTestRunner::class)
class ReaderSearchTest {

    /** The search waits out a debounce on the main looper, so its clock is moved on while waiting. */
    private fun waitFor(what: String, cond: () -> Boolean) =
        ReaderBooks.waitFor(what) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); cond() }

    @Test
    fun aKeywordOfChapterTwoIsFoundThereUnderItsTitleAResultJumpsAndAnUnknownOneFindsNothing() {
        val fragment = ReaderBooks.open(ReaderBooks.txt(4))
        val vm = fragment.viewModel
        val search = vm.getSearchSubViewModel()
        val publication = vm.getRepositoryInfo().publication
        val chapter2 = publication.locatorFromLink(publication.readingOrder[1])!!.href
        vm.searchContent(" 第2章的正文 ")
        waitFor("search results") { search.currentLocatorList.isNotEmpty() && search.getSearchingState().value == false }

        val shown = search.searchResults.value!!
        val header = shown.first() as ChapterItem
        assertTrue(header.chapter, header.chapter.contains("第2章"))
        assertEquals(1, shown.count { it is ChapterItem })
        val results = shown.filterIsInstance<SearchResultItem>()
        assertEquals(40, results.size)
        assertTrue(results.all { it.locator.href == chapter2 })
        assertEquals("第2章的正文", results[0].locator.text.highlight)

        // Picking a result: the reader is sent there (the fragment takes the jump event at once).
        results[3].onClickItemAction(results[3].locator)
        waitFor("jump") { vm.jumpLocatorEvent.value?.hasBeenHandled == true }
        assertEquals(results[3].locator, vm.jumpLocatorEvent.value!!.peekContent().locator)
        assertEquals(3, search.currentIndex.value)
        assertTrue(search.isSearching())

        // A keyword found nowhere: no results, and the "nothing found" state.
        vm.searchContent("第9章")
        waitFor("search end") { search.getSearchingState().value == true }
        assertTrue(search.searchResults.value!!.isEmpty())
        assertTrue(search.currentLocatorList.isEmpty())
    }
}
