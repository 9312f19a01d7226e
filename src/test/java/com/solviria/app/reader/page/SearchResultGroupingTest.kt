/*
 * Drives SearchContentSubViewModel with a scripted SearchService on the main looper and checks
 * three things: the flat list it builds from paged results, the query it sends, and how stepping
 * moves through the results. Each search call gets a fresh iterator over the same three pages.
 * queries records every query that reaches the service, so a repeated search can be told apart
 * from a new one. settle runs the looper between a call and its assertions.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.widget.searchcontent.ChapterItem
import com.solviria.app.reader.widget.searchcontent.SearchResultItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.services.search.SearchError
import org.readium.r2.shared.publication.services.search.SearchIterator
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import reader.session.PlaceholderReaderState

/** Search in a book: results come in pages, each page led by at most one chapter header; stepping through results. */
@RunWith(RobolectricTestRunner::class)
class SearchResultGroupingTest {

    /**
     * Each hit's href is c<n>.html, so results can be checked by number, and title is the chapter
     * title the grouping reads.
     */
    private fun hit(n: Int, title: String?) = Locator(Url("c$n.html")!!, MediaType.HTML, title = title)

    /**
     * Hit 3 is still in chapter One, yet its page gets the Two header; on the last page hit 5's
     * blank title is passed over for Three.
     */
    private val pages = listOf(
        listOf(hit(1, "One"), hit(2, "One")),
        listOf(hit(3, "One"), hit(4, "Two")),
        listOf(hit(5, " "), hit(6, "Three")),
    )
    private val queries = mutableListOf<String>()

    private val service = object : SearchService {
        override val options = SearchService.Options()
        override suspend fun search(query: String, options: SearchService.Options): SearchIterator {
            queries += query
            // left is a new copy per call, so every search restarts at the first page; once it is
            // used up, next returns an empty collection rather than null.
            val left = pages.toMutableList()
            return object : SearchIterator {
                override suspend fun next(): Try<LocatorCollection?, SearchError> =
                    Try.success(LocatorCollection(locators = if (left.isEmpty()) emptyList() else left.removeAt(0)))
            }
        }
    }

    /**
     * Forty rounds of advancing the main looper by 100 ms, with a short real sleep between rounds,
     * so asynchronous results are in place before the asserts.
     */
    private fun settle() = repeat(40) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(10) }

    @Test
    fun eachPageGetsOneHeaderForTheFirstNewChapterTitle() {
        val vm = SearchContentSubViewModel(CoroutineScope(Dispatchers.Main.immediate))
        vm.setSearchService(service)
        // The padded query reaches the service trimmed, as the queries assertion below shows.
        vm.search(PlaceholderReaderState(), "  star ")
        settle()
        val shown = vm.searchResults.value!!.map {
            when (it) {
                is ChapterItem -> "#${it.chapter}"
                is SearchResultItem -> it.locator.href.toString()
                else -> "?"
            }
        }
        assertEquals(listOf("#One", "c1.html", "c2.html", "#Two", "c3.html", "c4.html", "#Three", "c5.html", "c6.html"), shown)
        assertEquals(listOf("star"), queries)
        // Six locators against nine rows: the headers are in searchResults but not in the list
        // that stepping uses.
        assertEquals(6, vm.currentLocatorList.size)
        assertFalse(vm.getSearchingState().value!!)

        // Searching the same trimmed text again makes no new service call.
        vm.search(PlaceholderReaderState(), "star")
        settle()
        assertEquals(listOf("star"), queries)
    }

    @Test
    fun steppingStopsAtBothEndsWithoutWrapping() {
        val picked = mutableListOf<String>()
        val vm = SearchContentSubViewModel(CoroutineScope(Dispatchers.Main.immediate), object : SearchContentSubViewModel.SearchContentCallback {
            override fun onLocatorSelected(locator: Locator) { picked += locator.href.toString() }
        })
        vm.setSearchService(service)
        vm.search(PlaceholderReaderState(), "star")
        settle()
        (vm.searchResults.value!![5] as SearchResultItem).let { it.onClickItemAction(it.locator) }
        assertEquals(3, vm.currentIndex.value)
        // From index 3 the first two steps pick c5 and c6; the third, at the last index 5, picks
        // nothing.
        repeat(3) { vm.goNext() }
        assertEquals(listOf("c4.html", "c5.html", "c6.html"), picked)
        assertFalse(vm.hasNext.value!!)
        assertTrue(vm.hasPrevious.value!!)
        vm.goPrevious()
        assertEquals("c5.html", picked.last())
    }

    @Test
    fun aNewSearchStartsSteppingFromItsFirstResult() {
        val picked = mutableListOf<String>()
        val vm = SearchContentSubViewModel(CoroutineScope(Dispatchers.Main.immediate), object : SearchContentSubViewModel.SearchContentCallback {
            override fun onLocatorSelected(locator: Locator) { picked += locator.href.toString() }
        })
        vm.setSearchService(service)
        vm.search(PlaceholderReaderState(), "star")
        settle()
        (vm.searchResults.value!!.last() as SearchResultItem).let { it.onClickItemAction(it.locator) }
        // The last row, c6, is locator 5.
        assertEquals(5, vm.currentIndex.value)

        vm.setSearchService(object : SearchService {
            override val options = SearchService.Options()
            override suspend fun search(query: String, options: SearchService.Options): SearchIterator {
                val left = mutableListOf(listOf(hit(7, "Four"), hit(8, "Four")))
                return object : SearchIterator {
                    override suspend fun next(): Try<LocatorCollection?, SearchError> =
                        Try.success(LocatorCollection(locators = if (left.isEmpty()) emptyList() else left.removeAt(0)))
                }
            }
        })
        // This is the same view model with a new service and query, and the index resets to 0
        // although it stood at 5.
        vm.search(PlaceholderReaderState(), "moon")
        settle()
        assertEquals(2, vm.currentLocatorList.size)
        assertEquals(0, vm.currentIndex.value)
        assertFalse(vm.hasPrevious.value!!)
        assertTrue(vm.hasNext.value!!)
        // At index 0, stepping back adds no new position, so the next step lands on index 1, which
        // is c8.
        vm.goPrevious()
        vm.goNext()
        assertEquals("c8.html", picked.last())
    }
}
