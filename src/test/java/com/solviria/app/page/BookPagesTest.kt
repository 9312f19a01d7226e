/*
 * Builds each page's launch request with the page's own factory and starts it through Pages. Most
 * tests assert the page stays open. The openlibrary detail, whose search result is not held, is
 * expected to finish at once. Only the category test runs a local server, and it changes the
 * server's answer partway through to check the list's layout, a row's tap and pull-to-refresh.
 * Each test waits for app init before opening anything.
 */
package com.solviria.app.page

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ImageResData
import com.solviria.app.R
import app.image.source.ImageResource
import com.solviria.data.model.book.BookSource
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
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
import com.solviria.app.page.note.OutNoteListActivity
import com.solviria.app.page.note.ReadNoteActivity
import com.solviria.app.page.raldevan.RaldeVanTocActivity
import com.solviria.app.page.search.advance.AdvanceSearchActivity
import com.solviria.app.raldevan.originalpage.RaldeVanOriginalPageActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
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

    /**
     * One search key is shared by all the detail pages' params.
     */
    private val key = SearchKey.TraditionalSearchKey("dune")

    /**
     * Opens the state's activity and fails, naming the activity's class, if it is already
     * finishing after start.
     */
    private fun opens(state: app.image.source.NavigationUiState) =
        assertFalse(state.activityClass.simpleName, Pages.open<Activity>(state).isFinishing)

    @Test
    fun bookDetailsLeaveWhenTheirSearchResultIsNotHeld() {
        // Nothing searched this key, so the page has no held result and finishes itself.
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

    /**
     * Home's classics title opens the category page: its category bar (the server's genres after
     * "all") stands above the book list, which shows the server's books.
     */
    @Test
    fun categoriesFromHomeAndRecommendedBookOpen() {
        val server = MockWebServer()
        // The title is read on every request, so changing it later changes what the list endpoint
        // returns.
        var title = "Emma"
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Any other path gets data null inside a code-0 envelope.
                val data = when (request.requestUrl!!.encodedPath) {
                    "/api/stores/books/classical/genres" -> """[{"id":"7","name":"Poetry","sort":1},{"id":"8","name":"Drama","sort":2}]"""
                    "/api/stores/books/classical/list" -> """[{"bookId":"b1","title":"$title","author":"Jane Austen","order":1}]"""
                    else -> "null"
                }
                return MockResponse().setBody("""{"code":0,"message":"m","data":$data}""")
            }
        }
        server.start()
        // The shared client is retargeted before home opens, so home's classics data comes from
        // this server.
        Pages.container.retrofitClient.updateServerUrl(server.url("/").toString())
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        val classics = home.getString(R.string.str_home_classics)
        // The classics label is a TextView whose parent takes the click, hence the wait for the
        // label before the tap.
        Pages.until("the classics title") { Pages.views(home.window.decorView).any { it is TextView && it.text == classics } }
        (Pages.views(home.window.decorView).first { it is TextView && it.text == classics }.parent as View).performClick()
        val page = Pages.start<BookAllCategoryActivity>(Pages.awaitStarted())
        val bar = page.findViewById<RecyclerView>(R.id.category_recyclerView)
        val books = page.findViewById<RecyclerView>(R.id.book_recyclerView)
        fun texts(list: RecyclerView) = Pages.texts(list).filter { it.isNotBlank() }
        // Three labels means "all" plus the two genres. Blank texts are dropped before counting.
        Pages.until("the categories and books") { texts(bar).size == 3 && "Emma" in texts(books) }
        assertEquals(listOf(page.getString(R.string.str_category_all), "Poetry", "Drama"), texts(bar))
        // The bar has height, sits above the list, and is shorter than it.
        assertTrue(bar.isShown && books.isShown && bar.height > 0 && bar.bottom <= books.top && books.height > bar.height)
        // A book's row opens the book from its title.
        Pages.tap(Pages.label(books, "Emma"))
        // The detail intent is captured here but checked only after the refresh.
        val detail = Pages.awaitStarted()
        // Pulling the list down shows the server's first page anew.
        title = "Persuasion"
        // autoRefresh starts the refresh from code, as a pull would.
        Pages.views(page.window.decorView).filterIsInstance<SmartRefreshLayout>().first().autoRefresh()
        // Emma must be gone, so the refresh replaces the first page rather than adding to it.
        Pages.until("the refreshed list") { "Persuasion" in texts(books) && "Emma" !in texts(books) }
        server.shutdown()
        // A tap from this list opens the recommended-book detail, not the openlibrary one.
        assertEquals(RecommendBookDetailActivity::class.java.name, detail.component!!.className)
        assertFalse(Pages.start<Activity>(detail).isFinishing)
    }

    @Test
    fun coverChangeOpens() = opens(ChangeBookCoverActivity.createIntent(ChangeBookCoverActivity.Params("b-1", "Emma", "Jane Austen", "")))

    @Test
    fun bookLoadingOpens() = opens(BookLoadingActivity.createIntent("b-2") {})

    @Test
    fun notesScreensOpen() {
        opens(ReadNoteActivity.getLaunchConfig())
        val cover = ImageResData(imageRes = ImageResource.DrawablePath(""))
        // This factory takes a context and returns an intent, so the page goes through Pages.start
        // instead of opens.
        assertFalse(Pages.start<Activity>(OutNoteListActivity.createIntent(Pages.app, "b-3", "Emma", false, cover)).isFinishing)
    }

    @Test
    fun webBookPagesOpen() {
        // The table-of-contents factory also takes a context, so it is started the same way.
        assertFalse(Pages.start<Activity>(RaldeVanTocActivity.createIntent(Pages.app, "http://127.0.0.1:9/toc")).isFinishing)
        opens(RaldeVanOriginalPageActivity.createIntent("http://127.0.0.1:9/c1", "http://127.0.0.1:9/", "Chapter 1"))
    }
}
