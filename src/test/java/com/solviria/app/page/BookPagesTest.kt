package com.solviria.app.page

import android.app.Activity
import app.ui.binding.ImageResData
import app.image.source.ImageResource
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.data.model.book.BookSource
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.page.book.cover.ChangeBookCoverActivity
import com.solviria.app.page.book.detail.openlibrary.BookDetailActivity
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailActivity
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.page.book.detail.web.WebBookDetailActivity
import com.solviria.app.page.book.detail.web.WebBookDetailParams
import com.solviria.app.page.book.loading.BookLoadingActivity
import com.solviria.app.page.category.BookAllCategoryActivity
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
import com.solviria.app.page.note.OutNoteListActivity
import com.solviria.app.page.note.ReadNoteActivity
import com.solviria.app.page.raldevan.RaldeVanTocActivity
import com.solviria.app.page.search.advance.AdvanceSearchActivity
import com.solviria.app.raldevan.originalpage.RaldeVanOriginalPageActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Book pages open from the launch states their callers build: details, categories, cover, loading, notes, web-book pages. */
@RunWith(RobolectricTestRunner::class)
class BookPagesTest {

    @Before
    fun started() { Pages.awaitInit() }

    private val key = SearchKey.TraditionalSearchKey("dune")

    private fun opens(state: app.image.source.NavigationUiState) =
        assertFalse(state.activityClass.simpleName, Pages.open<Activity>(state).isFinishing)

    @Test
    fun bookDetailsLeaveWhenTheirSearchResultIsNotHeld() {
        val page = Pages.open<Activity>(BookDetailActivity.createIntent(BookDetailFragment.Params("uuid-1", key, "s3-1", "openlibrary")))
        assertTrue(page.isFinishing)
    }

    @Test
    fun thirdPartyAndWebBookDetailsOpen() {
        opens(ThirdPartyBookDetailActivity.createLaunchRequest(ThirdPartyBookDetailFragment.Params(
            "uuid-2", key, "http://127.0.0.1:9/book", "Dune", "Frank Herbert", "", BookSource.ThirdPartySource("s", "Site"))))
        opens(WebBookDetailActivity.createLauncher(WebBookDetailParams(
            "web-1", key, "uuid-3", "Dune", "Frank Herbert", "", "A desert planet.", "store", "Store", "http://127.0.0.1:9/d", 2)))
    }

    @Test
    fun preciseSearchOpens() = opens(AdvanceSearchActivity.createRoute(AdvanceSearchActivity.Params("uuid-4", "Dune", "Frank Herbert")))

    @Test
    fun categoriesAndRecommendedBookOpen() {
        opens(BookAllCategoryActivity.createLaunchRequest(BookCategoryInfo(genreId = "7", genreName = "Classics")))
        opens(RecommendBookDetailActivity.createIntent(RecommendBookInfo("rb-1", title = "Emma", author = "Jane Austen")))
    }

    @Test
    fun coverChangeOpens() = opens(ChangeBookCoverActivity.createIntent(ChangeBookCoverActivity.Params("b-1", "Emma", "Jane Austen", "")))

    @Test
    fun bookLoadingOpens() = opens(BookLoadingActivity.createIntent("b-2") {})

    @Test
    fun notesScreensOpen() {
        opens(ReadNoteActivity.getLaunchConfig())
        val cover = ImageResData(imageRes = ImageResource.DrawablePath(""))
        assertFalse(Pages.start<Activity>(OutNoteListActivity.createIntent(Pages.app, "b-3", "Emma", false, cover)).isFinishing)
    }

    @Test
    fun webBookPagesOpen() {
        assertFalse(Pages.start<Activity>(RaldeVanTocActivity.createIntent(Pages.app, "http://127.0.0.1:9/toc")).isFinishing)
        opens(RaldeVanOriginalPageActivity.createIntent("http://127.0.0.1:9/c1", "http://127.0.0.1:9/", "Chapter 1"))
    }
}
