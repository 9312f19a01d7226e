package com.solviria.app.page

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.state2.SearchResult
import com.solviria.app.R
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.page.Pages.viewModel
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.search.advance.AdvanceSearchActivity
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Online search: Home shows its search bar and a tap on it opens search; a keyword search sends the stores that the
 * server named at sign-in and shows the rows it streams, and is remembered; an AI row's precise search lists the books
 * found when none matches, and a book's page lists its other editions; a store page's book link downloads the book
 * to read. The app's hosts are a local server from the start (the package config is taken once: this class runs in a JVM of its own).
 */
@RunWith(RobolectricTestRunner::class)
class SearchAreaTest {
    companion object {
        private val server = MockWebServer()
        private val requests = CopyOnWriteArrayList<String>()

        private fun ok(data: String) = MockResponse().setBody("""{"code":0,"message":"m","data":$data}""")

        private fun book(title: String) = "event: AI_QUERY_RESULT\ndata: [{\"title\":\"$title\",\"author\":\"A\",\"recommendedWords\":\"W\"}]\n\n"

        /** A book of the app's own library (no store [page]): its page is the app's book page; with one, the store's page. */
        private fun store(title: String, name: String, drm: Boolean, page: String = "") = "{\"title\":\"$title\",\"author\":\"Frank Herbert\",\"format\":\"epub\"," +
            "\"storeId\":\"s1\",\"storeName\":\"$name\",\"s3Id\":\"$title\",\"drm\":$drm,\"detailUrl\":\"$page\"}"

        /** The book file a store page links to. */
        @Volatile private var epub = ByteArray(0)

        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl!!.encodedPath
                    requests += path + " " + request.body.readUtf8()
                    return when (path) {
                        "/api/guests/login" -> ok("""{"guestId":"g1","guestToken":"t1","guestTokenExpire":4102444800000,"guestRefreshToken":"r1"}""")
                        "/api/guests" -> ok("""{"deviceId":"d1","readerId":"g1","maxCloneVoice":null}""")
                        "/api/stores" -> ok("""{"stores":[{"id":"s1","name":"One"},{"id":"s2","name":"Two"}],"userStores":null,"size":7}""")
                        "/api/book-works/v3/search" -> ok("""{"items":[],"page":1,"size":20,"total":0}""")
                        // The precise search finds books of that name, none "Dune" by "A".
                        "/api/stores/books/advancesearch" -> MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                            "id: s1\nevent: BOOK\ndata: [" + store("Dune Messiah", "One", true) + "," + store("Children of Dune", "Two", false, "http://127.0.0.1:9/children") + "]\n\nevent: END\ndata: end\n\n")
                        "/api/stores/books/search" -> MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                            "id: s1\nevent: BOOK\ndata: [{\"title\":\"Dune Messiah\",\"author\":\"Frank Herbert\",\"format\":\"epub\"," +
                                "\"storeId\":\"s1\",\"storeName\":\"One\",\"detailUrl\":\"d\"}]\n\nevent: END\ndata: end\n\n")
                        // The AI answer streams at 2 KB/s: its text and first book at once, the second book 10 s later.
                        "/api/stores/books/aisearch" -> MockResponse().setHeader("Content-Type", "text/event-stream")
                            .throttleBody(1024, 500, TimeUnit.MILLISECONDS).setBody("event: AI_QUERY_OVERALL\ndata: Two desert classics\n\n" +
                                book("Dune") + ":${"-".repeat(98)}\n".repeat(200) + book("Hyperion") +
                                "event: AI_QUERY_EXTRA\ndata: {\"suggestions\":[\"Arrakis sagas\"]}\n\n" + "event: END\ndata: end\n\n")
                        "/children.epub" -> MockResponse().setBody(okio.Buffer().write(epub))
                        else -> ok("null")
                    }
                }
            }
            server.start()
            Pages.hostsAt(server.url("/").toString().removeSuffix("/"))
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    @Before
    fun started() { Pages.awaitInit(); requests.clear() }

    @Test
    fun homeShowsItsSearchBarAndATapOnItOpensOnlineSearch() {
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        var bar: View? = null
        Pages.until("the search bar") { bar = home.findViewById(R.id.searchPromptTextSwitcher); bar != null }
        while (bar!!.parent !is RecyclerView) bar = bar!!.parent as View
        Pages.views(bar!!).first { it.hasOnClickListeners() }.performClick()
        Pages.idle()
        assertEquals(SearchBooksActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
    }

    /** The notice SmartRefreshLayout shows in place of a missing content view. */
    private fun emptyRefreshNotices(page: Activity): List<String> {
        val notice = page.getString(com.scwang.smart.refresh.layout.kernel.R.string.srl_content_empty)
        return Pages.texts(page.window.decorView).filter { it == notice }
    }

    @Test
    fun homeBookListIsTheContentOfItsPullToRefresh() =
        assertEquals(emptyList<String>(), emptyRefreshNotices(Pages.open<HomeActivity>(HomeActivity.createRequest())))

    /** The search's rows are shown; a row opens its store page, whose bar is as high as its download view and meets the page's content, before and after the download. */
    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun keywordSearchSendsTheServersStoresAndShowsItsRowsAndIsRemembered() {
        // The start signs in as a guest; the stores are fetched on sign-in.
        Pages.until("the stores") { Pages.container.searchBooksRepository.getTotalSourceIdSet().isNotEmpty() }
        val page = Pages.open<SearchBooksActivity>(SearchBooksActivity.createNavigationUiState(SearchBooksActivity.Params(emptyList())))
        val vm = page.viewModel<SearchBooksViewModel>()
        assertEquals(SearchResult.Recommend::class.java, vm.currentPageData.value!!.javaClass)
        assertEquals(listOf(page.getString(R.string.str_search_mode_ai)), Pages.texts(page.findViewById(R.id.searchModeAiTab)))
        val input = Pages.views(page.window.decorView).filterIsInstance<EditText>().first()
        input.setText("  dune ")
        Pages.idleFor(300)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Pages.until("the search request") { requests.any { it.startsWith("/api/stores/books/search ") } }
        val body = requests.first { it.startsWith("/api/stores/books/search ") }
        assertTrue(body, body.contains("\"keyword\":\"dune\"") && body.contains("\"stores\":[\"s1\",\"s2\"]") && body.contains("\"size\":7"))
        // The result tab's rows, its list measured at phone size (the page's arrangement is not checked here).
        Pages.until("the result row") {
            Pages.idleFor(200)
            Pages.views(page.window.decorView).filterIsInstance<RecyclerView>().filter { it.id == R.id.searchBookRecyclerView && it.isShown }.any { list ->
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
                list.layout(0, 0, 1080, list.measuredHeight)
                "Dune Messiah" in Pages.texts(list)
            }
        }
        assertEquals("dune", (vm.currentPageData.value as SearchResult.TraditionalResult).keyword)
        assertEquals("dune", Pages.container.searchBooksRepository.searchRecordListFlow.value.first().text)
        val shown = (page as AppCompatActivity).supportFragmentManager.fragments.map { it.javaClass.simpleName }
        assertEquals(true, shown.any { it.startsWith("TraditionalSearchResult") })
        assertEquals(emptyList<String>(), emptyRefreshNotices(page))
        var row = Pages.label(page.window.decorView, "Dune Messiah")
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val store = Pages.start<AppCompatActivity>(Pages.awaitStarted())
        var detail: View? = null
        Pages.until("the store page") { detail = store.supportFragmentManager.fragments.filterIsInstance<ThirdPartyBookDetailFragment>().firstOrNull()?.view; detail != null }
        val bar = detail!!.findViewById<View>(R.id.bottomContainer)
        downloadAndReadNow(store, detail!!) {
            assertEquals(detail!!.findViewById<View>(R.id.fragment_third_party_book_detail_binding_3).height, bar.height)
            assertEquals(bar.top, detail!!.findViewById<View>(R.id.contentLayout).bottom)
        }
    }

    /** The texts the user sees on [page], its shown lists measured at phone size (the page's arrangement is not checked here). */
    private fun shown(page: Activity): List<String> = shown(page.window.decorView)

    private fun shown(root: View): List<String> {
        Pages.idleFor(200)
        Pages.views(root).filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { list ->
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1080, list.measuredHeight)
        }
        return Pages.views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    }

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun aiSearchShowsItsBookRowsAsTheyStreamAndARowOpensPreciseSearch() {
        val page = Pages.open<SearchBooksActivity>(SearchBooksActivity.createNavigationUiState(SearchBooksActivity.Params(emptyList())))
        page.bound("searchModeAiTab").performClick()
        val input = Pages.views(page.window.decorView).filterIsInstance<EditText>().first()
        input.setText("desert novels")
        Pages.idleFor(300)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Pages.until("the AI search request") { requests.any { it.startsWith("/api/stores/books/aisearch ") } }
        // The first book shows while the rest of the answer is still coming (passed on whole, it came after 10 s).
        Pages.until("the first book", 8_000) { "Dune" in shown(page) }
        assertFalse("Hyperion" in shown(page))
        // Once the answer has ended, its text and its two books, a row each, stay shown.
        Pages.until("the whole answer") { shown(page).containsAll(listOf("Two desert classics", "Hyperion")) }
        val list = Pages.views(page.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown && "Dune" in Pages.texts(it) }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Dune", "Hyperion"), rows.take(2).map { Pages.texts(it).first() })
        rows[0].performClick()
        val precise = Pages.awaitStarted()
        assertEquals(AdvanceSearchActivity::class.java.name, precise.component!!.className)
        assertEquals("Dune", precise.getParcelableExtra<AdvanceSearchActivity.Params>("params")!!.title)
        // The answer's suggestion shows its words under the books; a tap on them searches them.
        Pages.until("the suggestion") { "Arrakis sagas" in shown(page) }
        (Pages.label(list, "Arrakis sagas").parent as View).performClick()
        Pages.until("the suggestion's search") { requests.any { it.startsWith("/api/stores/books/aisearch ") && "Arrakis sagas" in it } }

        // No store has "Dune" by "A": the precise search lists the books found, each row with its title, author and store.
        val search = Pages.start<AdvanceSearchActivity>(precise)
        var found: RecyclerView? = null
        Pages.until("the books found") { shown(search); found = search.findViewById(R.id.bookRecyclerView); found?.childCount == 2 }
        val books = (0 until 2).map { shown(found!!.getChildAt(it)) }
        assertTrue(books.toString(), books[0].containsAll(listOf("Dune Messiah", "Frank Herbert", "One", search.getString(R.string.str_dmr))) &&
            books[1].containsAll(listOf("Children of Dune", "Frank Herbert", "Two")))
        // A row opens its book's page, whose more-editions button lists the other book by its title.
        Pages.tap(Pages.label(found!!, "Dune Messiah"))
        var detail: BookDetailFragment? = null
        Pages.until("the book's page") { detail = search.supportFragmentManager.fragments.filterIsInstance<BookDetailFragment>().firstOrNull(); detail?.view != null }
        Pages.tap(Pages.label(detail!!.requireView(), search.getString(R.string.str_more_editions)))
        var editions: View? = null
        Pages.until("the other editions") {
            editions = (detail!!.childFragmentManager.findFragmentByTag("MoreEditionDialog") as? DialogFragment)?.view
            editions?.let { shown(it) }?.contains("Children of Dune") == true
        }
        assertFalse("Dune Messiah" in shown(editions!!))
    }

    /** A no-match book with a store page opens it; a book link there downloads, and the bar's read-now button, in the window, opens the book. */
    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun aNoMatchBooksStorePageDownloadsItsLinkAndReadNowOpensTheBook() {
        val search = Pages.open<AdvanceSearchActivity>(AdvanceSearchActivity.createRoute(AdvanceSearchActivity.Params("uuid-5", "Dune", "A")))
        Pages.until("the books found") { "Children of Dune" in shown(search) }
        Pages.tap(Pages.label(search.findViewById(R.id.bookRecyclerView), "Children of Dune"))
        var page: View? = null
        Pages.until("the store page") { page = search.supportFragmentManager.fragments.filterIsInstance<ThirdPartyBookDetailFragment>().firstOrNull()?.view; page != null }
        downloadAndReadNow(search, page!!)
    }

    /** Downloads the store [page]'s book link; its bar's read-now button, in the window, then opens the book. [bar] checks the bar before the download and after. */
    private fun downloadAndReadNow(activity: Activity, page: View, bar: () -> Unit = {}) {
        epub = ReaderBooks.epub().readBytes()
        Pages.idleFor(500)
        bar()
        val web = Pages.views(page).filterIsInstance<WebView>().single()
        web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.url("/children.epub").toString())
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        Pages.until("the download's confirm") { ShadowDialog.getLatestDialog()?.let { activity.getString(R.string.str_confirm) in shown(it.window!!.decorView) } == true }
        Pages.tap(Pages.label(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.str_confirm)))
        val readNow = activity.getString(R.string.str_saved_to_library_read_now)
        Pages.until("the read-now button", 30_000) { readNow in shown(page) }
        Pages.idleFor(500)
        bar()
        val button = Pages.label(page, readNow)
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        assertTrue("${at[1]} + ${button.height}", at[1] + button.height <= activity.window.decorView.height)
        Pages.tap(button)
        assertEquals(ReaderActivity::class.java.name, Pages.awaitStarted().component!!.className)
    }

    @Test
    fun bookSourceSettingSendsTheCheckedStoresAndTheCountEachStoreGives() {
        Pages.until("the stores") { Pages.container.searchBooksRepository.getTotalSourceIdSet().isNotEmpty() }
        val page = Pages.open<SearchBooksActivity>(SearchBooksActivity.createNavigationUiState(SearchBooksActivity.Params(emptyList())))
        // The recommend page's book source setting, tapped on its word, opens its sheet with the server's stores.
        Pages.tap(Pages.label(page.window.decorView, page.getString(R.string.str_book_source_setting)))
        var sheet: View? = null
        Pages.until("the book source sheet") {
            sheet = (page as AppCompatActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<androidx.fragment.app.DialogFragment>().firstOrNull()?.view
            sheet != null && "Two" in Pages.texts(sheet!!)
        }
        assertTrue(page.getString(R.string.str_results_per_store) in Pages.texts(sheet!!))
        // Store Two is unticked on its name, the count goes from 7 to 8, and confirm sends them.
        Pages.tap(Pages.label(sheet!!, "Two"))
        Pages.idle()
        val count = Pages.views(sheet!!).filterIsInstance<EditText>().single()
        assertEquals("7", count.text.toString())
        Pages.tap(count.parent.let { it as android.view.ViewGroup }.getChildAt(0))
        Pages.until("the new count") { count.text.toString() == "8" }
        Pages.tap(Pages.label(sheet!!, page.getString(R.string.str_confirm)))
        Pages.until("the stores sent") { requests.any { it.startsWith("/api/stores {") } }
        val sent = requests.first { it.startsWith("/api/stores {") }
        assertTrue(sent, "\"stores\":[\"s1\"]" in sent && "\"size\":8" in sent)
    }

    @Test
    fun aHistoryWordShowsItsDeleteAndSearchesWhenTapped() {
        Pages.container.searchBooksRepository.addOrUpdateSearchRecordList("emma", SearchMode.TRADITIONAL)
        // The page loads the saved history over the one in memory, so it opens once the word is saved.
        val saved = Pages.container.preferenceProvider.getSearchPreference()
        Pages.until("the word saved") { "emma" in kotlinx.coroutines.runBlocking { saved.getSearchRecordListJson() } }
        val page = Pages.open<SearchBooksActivity>(SearchBooksActivity.createNavigationUiState(SearchBooksActivity.Params(emptyList())))
        Pages.until("the history word") { runCatching { Pages.label(page.window.decorView, "emma") }.getOrNull()?.height ?: 0 > 0 }
        val word = Pages.label(page.window.decorView, "emma")
        assertTrue(Pages.views(word.parent as View).any { it is ImageView && it.isShown && it.width > 0 && it.height > 0 })
        Pages.tap(word)
        Pages.until("the word's search") { (page.viewModel<SearchBooksViewModel>().currentPageData.value as? SearchResult.TraditionalResult)?.keyword == "emma" }
    }

    @Test
    fun repeatedKeywordMovesToTheFrontAndHistoryKeepsTwenty() {
        val repo = Pages.container.searchBooksRepository
        (1..21).forEach { repo.addOrUpdateSearchRecordList("k$it", SearchMode.TRADITIONAL) }
        repo.addOrUpdateSearchRecordList("k5", SearchMode.TRADITIONAL)
        val texts = repo.searchRecordListFlow.value.map { it.text }
        assertEquals(20, texts.size)
        assertEquals(listOf("k5", "k21", "k20"), texts.take(3))
        assertEquals(1, texts.count { it == "k5" })
        assertEquals(false, "k1" in texts)
    }

    @Test
    fun advanceModeSearchesAreNotRemembered() {
        val repo = Pages.container.searchBooksRepository
        val before = repo.searchRecordListFlow.value
        repo.addOrUpdateSearchRecordList("precise title", SearchMode.ADVANCE)
        assertEquals(before, repo.searchRecordListFlow.value)
    }
}
