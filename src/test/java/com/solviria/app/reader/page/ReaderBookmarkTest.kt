package com.solviria.app.reader.page

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.mediatype.MediaType
import org.robolectric.RobolectricTestRunner
import reader.session.OnlineReadingSource

/** Bookmarks from the reader: its bookmark action adds one at the current page, the list shows it, the same action on that page removes it. */
@RunWith(RobolectricTestRunner::class)
class ReaderBookmarkTest {

    private fun toggle(fragment: BaseReaderFragment): ReaderViewModel.BookmarkActionResult {
        var result: ReaderViewModel.BookmarkActionResult? = null
        fragment.lifecycleScope.launch { result = fragment.viewModel.toggleCurrentBookmark(null) }
        ReaderBooks.waitFor("bookmark action") { result != null }
        return result!!
    }

    @Test
    fun bookmarkActionAddsAListedBookmarkAndRemovesItOnTheSamePage() {
        val fragment = ReaderBooks.open(ReaderBooks.epub())
        val vm = fragment.viewModel
        ReaderBooks.waitFor("first page laid out") { fragment.currentLocatorOrNull()?.href?.toString()?.endsWith("c1.xhtml") == true }
        val chapter2 = (vm.getRepositoryInfo() as OnlineReadingSource).publication.readingOrder[1]
        val page = Locator(chapter2.url(), MediaType.XHTML, "Chapter 2",
            Locator.Locations(progression = 0.0, otherLocations = mapOf("packagePath" to "/6/4[c2]", "partialCfi" to "/4/2/1:0")),
            Locator.Text(highlight = "Chapter 2"))
        vm.onPageChanged(0, 4, page, null, null, false)

        assertEquals(ReaderViewModel.BookmarkActionResult.ADDED, toggle(fragment))
        ReaderBooks.waitFor("bookmark listed") { vm.getBookmarks().value.size == 1 }
        val mark = vm.getBookmarks().value.single()
        assertEquals(vm.getCurrentBookId(), mark.bookId)
        assertEquals("Chapter 2", mark.content)

        assertEquals(ReaderViewModel.BookmarkActionResult.DELETED, toggle(fragment))
        ReaderBooks.waitFor("bookmark removed") { vm.getBookmarks().value.isEmpty() }
    }
}
