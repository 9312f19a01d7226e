package com.solviria.reader.nativ

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.page.Pages
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.book.detail.web.WebBookDetailActivity
import com.solviria.app.page.book.detail.web.WebBookDetailParams
import com.solviria.app.page.raldevan.RaldeVanTocActivity
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.widget.searchcontent.SearchContentDialog
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Reading a web book: the web-book detail page lists the online sources the app's server names; tapping one opens
 * the reader on the source's first chapter, fetched from the book site (both servers on loopback), and the next
 * chapter comes from the site's table of contents, which the reader's contents sheet lists; the chapter picked there
 * opens; a search in the book lists a word's hits in two chapters, a hit's tap opens its chapter's page with the word
 * marked, and a word of no chapter finds nothing. The site's contents page (a debug tool) opens the chapter picked.
 * A book whose sources the app's server fails to give shows its store's row, not a loading skeleton.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebBookReadingJobTest {
    private val server = MockWebServer()
    private val paths = CopyOnWriteArrayList<String>()
    private val tocReleased = CountDownLatch(1)

    private fun page(title: String, body: String) =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><head><title>$title</title></head><body>$body</body></html>")

    // Chapter 2's own paragraph, if a test gives one.
    private var chapterTwoExtra = ""

    // Chapters 1 and 3 hold a lantern, chapter 2 none.
    private fun chapter(n: Int) = page("Chapter $n", "<h1>Chapter $n</h1><div id=\"content\">" +
        (1..3).joinToString("") { "<p>Site text of chapter $n, paragraph $it.</p>" } +
        (if (n == 2) chapterTwoExtra else "<p>A lantern burns in chapter $n.</p>") + "</div>")

    @After
    fun stop() {
        tocReleased.countDown()
        server.shutdown()
    }

    private fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                paths += path
                val site = server.url("/book/").toString()
                return when (path) {
                    "/api/book-online-source/v1/wb-1/sources" -> MockResponse().setBody("""{"code":0,"message":"ok","data":{"bookUnifiedId":"wb-1",
                        "title":"Web Tale","primaryAuthor":"Ann","sources":[{"bookSourceId":"src-1","siteCode":"site","library":"en",
                        "tocUrl":"${site}index.html","firstPageUrl":"${site}1.html"}]}}""")
                    // The contents page comes late: once the reader has laid out chapter 1.
                    "/book/index.html" -> tocReleased.await(30, TimeUnit.SECONDS).let {
                        page("Web Tale", "<div id=\"list\"><a href=\"1.html\">Chapter 1</a><a href=\"2.html\">Chapter 2</a>" +
                            "<a href=\"3.html\">Chapter 3</a></div>") }
                    "/book/1.html" -> chapter(1)
                    "/book/2.html" -> chapter(2)
                    "/book/3.html" -> chapter(3)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        Pages.awaitInit()
        Pages.container.retrofitClient.updateServerUrl(server.url("/").toString())
    }

    private fun laidOut(reader: ReaderActivity): NativeNavigatorFragment {
        val fragment = ReaderBooks.fragmentOf(reader)
        var nav: NativeNavigatorFragment? = null
        ReaderBooks.waitFor("a chapter laid out", 30_000) {
            nav = fragment.childFragmentManager.fragments.filterIsInstance<NativeNavigatorFragment>().firstOrNull()
            // ReadBook is process-wide: the chapter must be one of this test's server.
            ReadBook.curTextChapter?.chapter?.url.orEmpty().startsWith(server.url("/").toString()) && ReadBook.curTextChapter!!.pageSize > 0
        }
        return nav!!
    }

    private fun titles(rows: RecyclerView) = (0 until rows.adapter!!.itemCount).map {
        rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_link_title).text.toString()
    }

    @Test
    fun sourceOpensAtItsFirstChapterAndTurnsToTheNext() {
        serve()

        val params = WebBookDetailParams("wb-1", SearchKey.TraditionalSearchKey("Web Tale"), "n-1", "Web Tale", "Ann", "", "",
            "store-1", "site", "", 1)
        val detail = Pages.open<WebBookDetailActivity>(WebBookDetailActivity.createLauncher(params))
        val list = detail.bound("chapterList") as RecyclerView
        Pages.until("the server's source row") { paths.any { it.endsWith("/sources") } && list.adapter!!.itemCount == 1 &&
            list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val reader = Robolectric.buildActivity(ReaderActivity::class.java, Pages.awaitStarted()).setup().get()
        val nav = laidOut(reader)
        assertEquals(0, ReadBook.durChapterIndex)
        assertEquals(1, ReadBook.chapterSize)
        assertTrue(ReadBook.curTextChapter!!.content, ReadBook.curTextChapter!!.content.contains("Site text of chapter 1, paragraph 3."))

        tocReleased.countDown()
        ReaderBooks.waitFor("the site's table of contents", 30_000) { ReadBook.chapterSize == 3 }
        ReaderBooks.waitFor("chapter 2", 30_000) {
            if (ReadBook.durChapterIndex == 0) nav.goForward(animated = false)
            ReadBook.durChapterIndex == 1 && (ReadBook.curTextChapter?.pageSize ?: 0) > 0
        }
        assertTrue(paths.toString(), paths.contains("/book/2.html"))
        assertTrue(ReadBook.curTextChapter!!.content, ReadBook.curTextChapter!!.content.contains("Site text of chapter 2, paragraph 1."))

        // The contents sheet lists the site's chapters and opens the one picked.
        val (sheet, rows) = ReaderBooks.contentsSheet(ReaderBooks.fragmentOf(reader))
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), titles(rows))
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        ReaderBooks.waitFor("chapter 3, the sheet closed", 30_000) {
            ReadBook.durChapterIndex == 2 && (ReadBook.curTextChapter?.pageSize ?: 0) > 0 && !sheet.isAdded
        }
        assertTrue(ReadBook.curTextChapter!!.content, ReadBook.curTextChapter!!.content.contains("Site text of chapter 3, paragraph 1."))

        // Search content (more menu): the word of chapters 1 and 3 is listed under their titles; its tapped hit in
        // chapter 1 opens that chapter's page with the word marked; a word of no chapter says so.
        val visual = ReaderBooks.fragmentOf(reader) as VisualReaderFragment
        ReaderBooks.moreMenuEntry(visual, R.id.menu_search_content)
        var dialog: SearchContentDialog? = null
        searchWait("the search panel") { dialog = visual.childFragmentManager.findFragmentByTag("searchDialog") as? SearchContentDialog; dialog?.view != null }
        val panel = dialog!!.requireView()
        panel.findViewById<TextView>(R.id.searchBooksEt).setText("lantern")
        searchWait("both chapters' hits") { dialog!!.resultAdapter.itemCount == 4 }
        val hits = panel.findViewById<RecyclerView>(R.id.searchRecyclerView)
        hits.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        hits.layout(0, 0, 1080, hits.measuredHeight)
        val hitRows = (0 until hits.childCount).map { hits.getChildAt(it) }
        val shown = hitRows.map { (it.findViewById<TextView>(R.id.chapterTv) ?: it.findViewById(R.id.tvResult)).text.toString().trim() }
        assertEquals(listOf("Chapter 1", "Chapter 3"), shown.slice(listOf(0, 2)))
        assertTrue(shown.toString(), shown[1].endsWith("A lantern burns in chapter 1.") && shown[3].endsWith("A lantern burns in chapter 3."))
        hitRows[1].findViewById<TextView>(R.id.tvResult).performClick()
        searchWait("chapter 1's page with the word marked") {
            ReadBook.durChapterIndex == 0 && ReaderBooks.pageText().contains("A lantern burns in chapter 1.") && ReaderBooks.searchMarked()?.first == "lantern"
        }
        visual.binding.statusBar.searchContinue.performClick()
        searchWait("the search panel again") { dialog = visual.childFragmentManager.findFragmentByTag("searchDialog") as? SearchContentDialog; dialog?.view != null }
        dialog!!.requireView().findViewById<TextView>(R.id.searchBooksEt).setText("dragon")
        val noResult = dialog!!.requireView().findViewById<TextView>(R.id.noSearchResultTv)
        searchWait("the no-result text") { noResult.visibility == View.VISIBLE }
        assertEquals("Search no result: dragon", noResult.text.toString())
        assertEquals(0, dialog!!.resultAdapter.itemCount)
    }

    /** A web book whose sources the app's server fails to give shows its store's row, not a loading skeleton. */
    @Test
    fun aBookWhoseSourcesFailShowsItsStoreRow() {
        serve()
        val params = WebBookDetailParams("wb-2", SearchKey.TraditionalSearchKey("Web Tale"), "n-2", "Web Tale", "Ann", "", "",
            "store-1", "site", "", 1)
        val detail = Pages.open<WebBookDetailActivity>(WebBookDetailActivity.createLauncher(params))
        val list = detail.bound("chapterList") as RecyclerView
        Pages.until("the store's row shown") { paths.any { it.endsWith("/wb-2/sources") } &&
            Pages.views(list).any { it is TextView && it.text.toString() == "site" && it.isShown } }
    }

    /** The search waits out a debounce on the main looper, so its clock is moved on while waiting. */
    private fun searchWait(what: String, cond: () -> Boolean) =
        ReaderBooks.waitFor(what) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); cond() }

    @Test
    fun contentsPageOpensThePickedChapter() {
        serve()
        tocReleased.countDown()
        val toc = Pages.start<RaldeVanTocActivity>(RaldeVanTocActivity.createIntent(Pages.app, server.url("/book/index.html").toString()))
        val list = toc.bound("recyclerView") as RecyclerView
        Pages.until("the contents") { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val reader = Robolectric.buildActivity(ReaderActivity::class.java, Pages.awaitStarted()).setup().get()
        laidOut(reader)
        assertEquals(3, ReadBook.chapterSize)
        assertEquals(1, ReadBook.durChapterIndex)
        assertTrue(ReadBook.curTextChapter!!.content, ReadBook.curTextChapter!!.content.contains("Site text of chapter 2, paragraph 1."))
        // Opened with the whole table of contents: the reader's contents sheet lists it too.
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), titles(ReaderBooks.contentsSheet(ReaderBooks.fragmentOf(reader)).second))
    }

    /** A chapter's text that reads like a tag (written as entities in the page) stays in what the reader shows. */
    @Test
    fun textLikeATagStaysInTheChapter() {
        chapterTwoExtra = "<p>Type &lt;b&gt; for bold.</p>"
        serve()
        tocReleased.countDown()
        val toc = Pages.start<RaldeVanTocActivity>(RaldeVanTocActivity.createIntent(Pages.app, server.url("/book/index.html").toString()))
        val list = toc.bound("recyclerView") as RecyclerView
        Pages.until("the contents") { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        laidOut(Robolectric.buildActivity(ReaderActivity::class.java, Pages.awaitStarted()).setup().get())
        assertTrue(ReadBook.curTextChapter!!.content, ReadBook.curTextChapter!!.content.contains("Type <b> for bold."))
    }
}
