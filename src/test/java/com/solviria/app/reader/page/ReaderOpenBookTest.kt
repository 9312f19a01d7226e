package com.solviria.app.reader.page

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.util.Calendar
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.fragment.HomeFragment
import com.solviria.app.reader.R
import com.solviria.app.reader.manager.readingstat.ActiveReadingStatSession
import com.solviria.app.reader.manager.readingstat.ReadingStatMode
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import com.solviria.app.reader.tts.SystemTts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import reader.session.OnlineReadingSource

/**
 * Opening a book the way the app does: import, the container's ReaderLauncher, ReaderActivity and
 * its fragment; the minutes it stays open reach the reading statistics of Home's card.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderOpenBookTest {
    companion object {
        private val server = MockWebServer()
        private val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis

        /** The app's hosts are the package config's, taken once per process: a local server's. */
        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    if (request.path == "/api/configs/timestamp") """{"code":0,"message":"m","data":{"timestamp":$noon}}"""
                    else """{"code":0,"message":"m","data":null}""")
            }
            server.start()
            val host = server.url("/").toString().removeSuffix("/")
            Pages.hostsAt(host)
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    /** Drawn on a 1080x1920 phone: the chapter's lines go down and across the page, under the top menu's buttons. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun importedEpubOpensInTheNativeReaderAndShowsItsPage() {
        val fragment = ReaderBooks.open(ReaderBooks.epub(8))
        assertTrue(fragment.javaClass.simpleName, fragment is NativeReaderFragment)
        assertEquals(BookFormat.EPUB, (fragment.viewModel.getRepositoryInfo() as OnlineReadingSource).bookFormat)
        ReaderBooks.shown(fragment)
        ReaderBooks.showMenus(fragment)
        assertTrue("settings button shown", (fragment as VisualReaderFragment).binding.readerTopMenu.findViewById<View>(R.id.iv_setting).isShown)
        val page = NativeNavigatorFragment.activeReadView!!
        val shot = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }
        fun inked(xs: IntRange, ys: IntRange) = ys.any { y -> xs.any { x -> Color.luminance(shot.getPixel(x, y)) < 0.3f } }
        assertTrue("text in the page's lower half", inked(0 until shot.width, shot.height / 2 until shot.height))
        assertTrue("text in the page's right half", inked(shot.width / 2 until shot.width, 0 until shot.height))
    }

    /**
     * The app counts reading time by the server's clock, which runs on from a sync with the
     * device's elapsed time: the local server's timestamp (today, midday) makes it the test's clock.
     * Returns today's minutes so far (the guest's statistics outlive a test's app).
     */
    private fun syncClockAndCountToday(): Int {
        val container = ReaderBooks.container
        Pages.awaitInit()
        val clock = container.serverTimeRepository
        clock.sync(1) // as the app's coming to the foreground does
        // A time the app restores from an earlier test's app may land before or after the local
        // server's: the clock is the server's once it reads noon (the looper's clock stands still
        // meanwhile), and a restore that came later is synced again.
        ReaderBooks.waitFor("the server time") { (clock.currentServerTimeMillis() == noon).also { if (!it) clock.sync(1) } }
        return runBlocking { container.readingStatRepository.getTodayReadingStatForHome().readingTime }
    }

    /** Home's reading card shows [minutes] read today. */
    private fun homeCardShows(minutes: Int) {
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        val list = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().requireView()
            .findViewById<RecyclerView>(com.solviria.app.R.id.allBooksRecyclerView)
        val shown = "%d:%02d".format(minutes / 60, minutes % 60)
        ReaderBooks.waitFor("$shown on the card") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            shown in Pages.texts(list)
        }
    }

    @Test
    fun minutesReadInAnOpenedBookReachHomesReadingCard() {
        val before = syncClockAndCountToday()
        val reader = ReaderBooks.start(ReaderBooks.importBook(ReaderBooks.txt(4)))
        ReaderBooks.fragmentOf(reader.get())
        Pages.idleFor(3 * 60_000)
        reader.pause().stop()
        homeCardShows(before + 3)
    }

    @Test
    fun minutesListenedAfterLeavingTheReaderReachHomesReadingCard() {
        val before = syncClockAndCountToday()
        lateinit var reader: ActivityController<ReaderActivity>
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(6)) { id -> ReaderBooks.start(id).also { reader = it }.get() }
        fragment.playFromCurrentPage()
        SystemTts.holdCurrentUtterance()
        runBlocking { withTimeout(10_000) { ReaderRepository.mediaService.isPlaying.first { it } } }
        // The statistics follow the playback state on a background thread: its listening session has begun.
        val stats = com.solviria.app.reader.Reader.readingStatManager
        ReaderBooks.waitFor("the listening session") { (Pages.field(stats, "activeSession") as ActiveReadingStatSession?)?.mode == ReadingStatMode.LISTEN }
        // The user goes back to Home while the book is read aloud, and pauses it two minutes later.
        reader.pause().stop()
        Pages.idleFor(2 * 60_000)
        tts.pause()
        homeCardShows(before + 2)
    }

    @Test
    fun importedTxtOpensSplitIntoItsChapters() {
        val source = ReaderBooks.open(ReaderBooks.txt()).viewModel.getRepositoryInfo() as OnlineReadingSource
        assertEquals(BookFormat.TXT, source.bookFormat)
        assertEquals(3, source.publication.readingOrder.size)
    }
}
