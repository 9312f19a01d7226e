/*
 * Runs the import screens against one MockWebServer started in @BeforeClass. Its dispatcher
 * answers by path: the computer page's websocket, two file downloads, the upgrade check, the apk,
 * and a null-data success for anything else. The websocket side is an OkHttp listener that records
 * every message from the app and, on a SESSION_CREATE, replies with a session, a bind and two
 * FILE_READY events. Flags in the companion pass between the server's threads and the tests, so
 * they outlive each test and must be put back. Each test waits for the app's init, opens pages
 * through Pages, and polls with idles of the main looper.
 */
package com.solviria.app.page

import com.solviria.app.page.Pages.texts
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.solviria.app.R
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.Pages.viewModel
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.page.computer.ComputerImportGuideActivity
import com.solviria.app.page.computer.ComputerWebImportService
import com.solviria.app.page.external.ShareReceiveActivity
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.textimport.TextImportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Getting books in: pasted text, files and links from other apps, the computer import page; a
 * book's cover outlives the About page's update download. The app's hosts are the package config's, set to a local server before the app starts (the config
 * is taken once per process: this class runs in a JVM of its own); the computer page's websocket
 * is that server's.
 */
@RunWith(RobolectricTestRunner::class)
class ImportAreaTest {
    /**
     * State shared by every test of the class: the server, what the app sent, and flags that the
     * dispatcher writes or reads on the server's own threads.
     */
    companion object {
        /**
         * One server for the whole class, since its url is fixed into the package config at start
         * and cannot change per test.
         */
        private val server = MockWebServer()
        /** What the app sent over the computer page's websocket. */
        private val fromApp = CopyOnWriteArrayList<String>()
        @Volatile private var socketRefused = false
        /**
         * Counts every websocket upgrade request, refused or not; the refused-connection test
         * compares it before and after its refresh.
         */
        @Volatile private var socketAsks = 0
        /**
         * Set when the apk path is served; the cover test clears it to prove that a second install
         * fetches nothing.
         */
        @Volatile private var apkDownloaded = false
        /**
         * The 17-character sentence repeated 100 times gives 1700 characters: the body served for
         * both files and the fileSize each FILE_READY announces.
         */
        private val book = "Call me Ishmael. ".repeat(100)

        /**
         * The payload goes in between the braces unescaped, so callers pass ready-quoted key-value
         * pairs; e.g. event("WEB_BOUND", "\"importType\":\"BOOK\"") gives
         * {"event":"WEB_BOUND","payload":{"importType":"BOOK"}}.
         */
        private fun event(name: String, payload: String) = """{"event":"$name","payload":{$payload}}"""

        /** The computer's side: a session for the app, then two files sent without a hash, a book and a picture. */
        private val computer = object : WebSocketListener() {
            // Runs on the server's thread, which is why fromApp is a CopyOnWriteArrayList read
            // safely by the test thread while it grows.
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Every message is kept before the filter below, so later checks can find replies
                // such as DOWNLOAD_COMPLETE.
                fromApp += text
                // Only the app's session request gets answers; every other message is recorded and
                // left unanswered.
                if (!text.contains("\"SESSION_CREATE\"")) return
                // Sent in this order: the session first, then the bind, then the files, all on one
                // socket.
                webSocket.send(event("SESSION_CREATED", """"sessionId":"s-1","sessionToken":"tk","pairingCode":"123456","importType":"BOOK""""))
                webSocket.send(event("WEB_BOUND", """"importType":"BOOK""""))
                // Both download urls are this server's /files paths, which answer with the same
                // text body; to the app the two differ only by name and transfer id.
                for ((id, name) in listOf("t-1" to "moby.txt", "t-2" to "scan.png")) {
                    webSocket.send(event("FILE_READY", """"transferId":"$id","fileName":"$name","fileSize":${book.length},"receiverType":"GUEST","tempFileId":"tmp-$id","downloadUrl":"${server.url("/files/$name")}""""))
                }
            }
        }

        /**
         * Runs before any test's awaitInit, so the hosts are set before the app first reads its
         * config.
         */
        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            // The dispatcher is in place before start, so even the first request is routed.
            server.dispatcher = object : Dispatcher() {
                // Routing looks at the encoded path only; method, query and body are ignored. The
                // !! holds because MockWebServer parses every request line it records.
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                    "/api/imports/web/ws" -> { socketAsks++; if (socketRefused) MockResponse().setResponseCode(404) else MockResponse().withWebSocketUpgrade(computer) }
                    "/files/moby.txt", "/files/scan.png" -> MockResponse().setBody(book)
                    // A newer version, without the update dialog; the package config's apk link.
                    "/api/configs/upgrades" -> MockResponse().setBody("""{"code":0,"message":"m","data":{"needUpdate":1,"showUpgradePopup":0,"forceUpdate":0,"innerVersion":999999,"version":"9.9.9","content":"Faster"}}""")
                    "/a.apk" -> MockResponse().setBody("apk bytes").also { apkDownloaded = true }
                    else -> MockResponse().setBody("""{"code":0,"message":"m","data":null}""")
                }
            }
            // Binds a free local port; server.url can only be read after this.
            server.start()
            val host = server.url("/").toString().removeSuffix("/")
            // This also makes the package config's apk link "$host/a.apk", the path the dispatcher
            // serves as the download.
            Pages.hostsAt(host)
        }

        /**
         * Shut down once, after the last test of the class.
         */
        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    /**
     * Every test waits here, so no page opens before the container's init has finished.
     */
    @Before
    fun started() { Pages.awaitInit() }

    /** The title bar's save action: the clickable view around its text. */
    private fun saveAction(page: Activity): View = views(page.window.decorView).filterIsInstance<TextView>()
        .first { it.text == page.getString(com.solviria.app.resource.R.string.text_import_save) }
        .let { text -> generateSequence(text as View) { it.parent as? View }.first { it.hasOnClickListeners() } }

    /**
     * A shorthand: the view and everything under it, depth first.
     */
    private fun views(v: View) = Pages.views(v)

    /**
     * Checks before each wait, so a condition already true returns at once; otherwise it makes 200
     * rounds of a 50 ms sleep and an idle, about 10 s, then throws naming [what].
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(200) { if (check()) return; Thread.sleep(50); Pages.idle() }
        error("timed out waiting for $what")
    }

    @Test
    fun pasteTextChoiceOfHomeOpensTextImport() {
        // Opening Home also idles the looper once, so its view model exists for the call below.
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        // The view model is reached by reflection on Home's viewModel field and called directly,
        // skipping the menu that would offer the choice.
        home.viewModel<HomeViewModel>().onImportTextClick()
        // The start the call posts only runs once the main looper is idled.
        Pages.idle()
        // nextStarted takes the intent off Robolectric's queue; the !! fails the test if nothing
        // was started.
        assertEquals(TextImportActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
    }

    @Test
    fun pastedTextIsSavedAsABookOnTheShelfAndOpened() {
        val page = Pages.open<TextImportActivity>(TextImportActivity.buildRoute())
        // With the editor empty, the save action starts disabled.
        assertFalse(saveAction(page).isEnabled)
        // A blank first line and leading spaces: the title asserted below is the first non-blank
        // line trimmed, while the stored file keeps the text as typed.
        page.findViewById<EditText>(R.id.editor).setText("  \nMy Pasted Story\nOnce upon a time.")
        assertTrue(saveAction(page).isEnabled)
        // The save is clicked on the clickable parent that saveAction finds, not on the label
        // itself.
        saveAction(page).performClick()
        val repo = Pages.container.bookRepository
        // Saving finishes off the main thread, so the repository's flow value is polled until the
        // book shows up.
        until("the book") { repo.getAllDisplayBookListWrapperFlow().value.books.any { it.title == "My Pasted Story" } }
        // The page closes after the save; the extra idle in the check lets its finish run.
        until("the page to close") { Pages.idle(); page.isFinishing }
        val book = repo.getAllDisplayBookListWrapperFlow().value.books.first { it.title == "My Pasted Story" }
        // The file's content is compared to the typed text with its leading whitespace, so nothing
        // was trimmed on the way to disk.
        assertEquals("  \nMy Pasted Story\nOnce upon a time.", File(book.localFilePath).readText())
    }

    @Test
    fun blankTextCannotBeSaved() {
        val page = Pages.open<TextImportActivity>(TextImportActivity.buildRoute())
        // Spaces, a newline and a tab only: text that is all whitespace counts as blank.
        page.findViewById<EditText>(R.id.editor).setText(" \n\t ")
        assertFalse(saveAction(page).isEnabled)
    }

    @Test
    fun textBeyondTheLimitIsCutAtTwoHundredThousandCharacters() {
        val page = Pages.open<TextImportActivity>(TextImportActivity.buildRoute())
        val editor = page.findViewById<EditText>(R.id.editor)
        // Five characters over the limit: the editor already holds 200,000 right after setText, so
        // the cut happens as the text is set, not at save.
        editor.setText("a".repeat(200_005))
        assertEquals(200_000, editor.length())
    }

    private fun share(intent: Intent): ShareReceiveActivity {
        // The class is set explicitly, so the intent reaches ShareReceiveActivity whatever its
        // action.
        intent.setClass(Pages.app, ShareReceiveActivity::class.java)
        val page = Pages.start<ShareReceiveActivity>(intent)
        // The share page finishes itself once it has handled the intent; after that, whatever it
        // started is in Robolectric's queue.
        until("the share to be handled") { page.isFinishing }
        return page
    }

    @Test
    fun sharedWebLinkOpensInTheInAppBrowser() {
        // An ACTION_VIEW with a web link, as a browser or another app would send it.
        share(Intent(Intent.ACTION_VIEW, Uri.parse("https://books.test/chapter/1")))
        val started = Pages.nextStarted()!!
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        // The link is passed on unchanged in the url extra.
        assertEquals("https://books.test/chapter/1", started.getStringExtra("url"))
    }

    @Test
    fun sharedBookFileIsCopiedAndHandedToHomeForImport() {
        val file = File(Pages.app.filesDir, "Shared Book.epub").apply { writeText("epub bytes") }
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        val started = Pages.nextStarted()!!
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        // getParcelableExtra(String) is deprecated on newer API levels; the typed overload would
        // need a newer one.
        @Suppress("DEPRECATION")
        val copy = File(started.getParcelableExtra<Uri>("uri")!!.path!!)
        // The copy keeps the shared file's name but lands in the cache directory, and Home gets
        // the copy's path, not the original's.
        assertEquals(File(Pages.app.cacheDir, "Shared Book.epub"), copy)
        assertEquals("epub bytes", copy.readText())
    }

    @Test
    fun intentWithoutAFileClosesWithoutOpeningAnything() {
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no file"))
        // With no EXTRA_STREAM, the page closes and the queue of started intents stays empty.
        assertNull(Pages.nextStarted())
    }

    @Test
    fun aSharedBooksCoverSurvivesTheUpdateDownloadOfTheAboutPage() {
        // A 6×9 RGB picture encoded as PNG in memory with javax.imageio; its pixels are left at
        // their default black.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(6, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // An epub with that picture as its cover, copied into filesDir; overwrite = true replaces
        // a copy left by an earlier run.
        val file = ReaderBooks.epub(cover = png).copyTo(File(Pages.app.filesDir, "Covered.epub"), overwrite = true)
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        // The Home intent the share page started is actually started, so Home runs the import it
        // was handed.
        Pages.start<HomeActivity>(Pages.nextStarted()!!)
        val repo = Pages.container.bookRepository
        // The import writes the cover out as a file; a book whose cover path is not empty marks
        // the import as done.
        until("the shared book") { repo.getAllDisplayBookList().any { it.cover.isNotEmpty() } }
        val cover = File(repo.getAllDisplayBookList().first { it.cover.isNotEmpty() }.cover)
        assertTrue(cover.exists())

        // About offers the server's newer version; its update button downloads the apk and hands it on to install.
        val about = Pages.open<AboutActivity>(AboutActivity.navigationState())
        // The version row turns visible once the dispatcher's upgrade answer, needUpdate 1 with
        // innerVersion 999999, has been read.
        until("the new version") { about.bound("layoutNewVersion").visibility == View.VISIBLE }
        about.bound("btnUpdate").performClick()
        // The installer, or first the settings page that allows installing (intents without a page of the app).
        until("the install") { generateSequence { Pages.nextStarted() }.any { it.component == null } }
        // The apk path was requested from the server.
        assertTrue(apkDownloaded)
        // The message is the cover's path, so a failure shows which file went missing during the
        // download.
        assertTrue(cover.path, cover.exists())
        // A second tap installs the apk already downloaded for that version, without fetching it again.
        apkDownloaded = false
        // count() drains every intent still queued, so the wait below only sees intents started by
        // the second tap.
        generateSequence { Pages.nextStarted() }.count()
        // Moves the looper's clock on by a second before tapping again.
        Pages.idleFor(1000)
        about.bound("btnUpdate").performClick()
        until("the second install") { generateSequence { Pages.nextStarted() }.any { it.component == null } }
        // No second request for the apk reached the server.
        assertFalse(apkDownloaded)
    }

    private fun computerPage(): ComputerImportGuideActivity {
        // Importing through the service starts the guide page; BOOK matches the importType the
        // fake computer answers with.
        ComputerWebImportService().startImport(Pages.app, com.solviria.app.core.component.WebImportService.ImportType.BOOK)
        // The intent the service started is built into a live activity here.
        return Pages.start(Pages.nextStarted()!!)
    }

    @Test
    fun computerImportShowsThePairingAddressAndFilesSentWithoutAHashAreImportedOrRefused() {
        val page = computerPage()
        // The page shows a pairing address ending in "/auth"; the assertion does not check its
        // host.
        assertNotNull(texts(page.window.decorView).firstOrNull { it.endsWith("/auth") })

        // The book is downloaded, imported, shown as imported and reported done to the computer.
        val list = page.bound("rvTransferFiles") as RecyclerView
        // Laying the list out at 1080×1920 on every call makes the RecyclerView bind children for
        // its current items; the result is the texts of the first row holding [name], or empty.
        fun row(name: String): List<String> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            // `name in it` matches a whole text view's text exactly, not a part of one.
            return (0 until list.childCount).map { texts(list.getChildAt(it)) }.firstOrNull { name in it }.orEmpty()
        }
        val imported = Pages.app.getString(com.solviria.app.resource.R.string.str_web_import_file_imported)
        // The row's status text is matched by its end, as the imported string.
        until("the book imported") { row("moby.txt").any { it.endsWith(imported) } }
        // The app's report is found among the recorded messages by its event name and "t-1",
        // moby.txt's transfer id.
        until("the download reported") { fromApp.any { "\"DOWNLOAD_COMPLETE\"" in it && "\"t-1\"" in it } }
        // The book's title is the file's name without its extension.
        assertTrue(Pages.container.bookRepository.getAllDisplayBookList().any { it.title == "moby" })
        // The picture is refused: no book is made of it.
        val failed = Pages.app.getString(com.solviria.app.resource.R.string.str_web_import_file_failed)
        until("the picture refused") { row("scan.png").any { it.endsWith(failed) } }
        // No book titled after the picture's name was made.
        assertTrue(Pages.container.bookRepository.getAllDisplayBookList().none { it.title == "scan" })
    }

    @Test
    fun aRefusedConnectionOfTheComputerPageShowsItsErrorAndItsRefreshStartsANewSession() {
        // Set before the page starts, so the very first upgrade request gets the 404.
        socketRefused = true
        // The flag lives in the companion for the whole class, so finally puts it back even when
        // an assertion fails.
        try {
            val page = computerPage()
            // The socket retries three times (2, 4 and 8 s apart) before giving up.
            Pages.until("the error", 30_000) { page.bound("thirdLinearLayout").visibility == View.VISIBLE }
            // label throws if the failure text is not shown, so this line is itself the check.
            Pages.label(page.window.decorView, page.getString(com.solviria.app.resource.R.string.str_import_status_fail))
            // The refresh opens a new session, which is refused again (its three retries too).
            val asked = socketAsks
            Pages.tap(Pages.label(page.window.decorView, page.getString(com.solviria.app.resource.R.string.str_import_status_refresh)))
            // asked + 4 is the new session's first attempt plus its three retries, each one
            // counted by the dispatcher before its 404.
            Pages.until("the new session's error", 30_000) { socketAsks == asked + 4 && page.bound("thirdLinearLayout").isShown }
        } finally {
            // Put back for the other tests of the class.
            socketRefused = false
        }
    }
}
