package com.solviria.app.data.repository.book

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solviria.app.App
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import com.solviria.app.di.AppContainer
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.model.book.BookSource
import com.solviria.app.page.home.HomeViewModel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Import of a book file: a file picked on Home lands on the shelf (a guest's book
 * stays local); the same file again is refused by the pre-check; the upload steps (metadata, file
 * init/chunks/commit, bind) run against a local server that the app's API client points at; a sync
 * shows the books of the user database that is open, and a guest's sync stays local.
 */
@RunWith(RobolectricTestRunner::class)
class BookShelfJobTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val container = app.container as AppContainer
    private val server = MockWebServer()
    private val paths = CopyOnWriteArrayList<String>()
    @Volatile private var bindCode = 0

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                paths += path
                val data = when {
                    path == "/api/bookshelves/books/metadata" -> """[{"bookId":"srv-1","title":"Moby"}]"""
                    path == "/api/files/upload/init" -> """{"uploadId":"up1","uploadStatus":0}"""
                    path == "/api/files/upload/up1/commit" -> """{"fileId":"file-1"}"""
                    path == "/api/bookshelves/books/file" -> """{"bookId":"srv-1","title":"Moby","bookFile":"https://files.test/moby.epub"}"""
                    else -> "null"
                }
                val code = if (path == "/api/bookshelves/books/file") bindCode else 0
                return MockResponse().setBody("""{"code":$code,"message":"m","data":$data}""")
            }
        }
        server.start()
        container.retrofitClient.updateServerUrl(server.url("/").toString())
        // The start's login-type collector opens the signed-out user's database; it is let finish first.
        for (i in 0 until 150) {
            if (container.appDBManager.database != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun waitFor(what: String, check: () -> Boolean) {
        repeat(300) {
            if (check()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun bookFile(): File = File(app.cacheDir, "moby.txt").apply { writeText("Call me Ishmael. ".repeat(200)) }

    private fun shelf(): List<Book> = container.bookRepository.getAllDisplayBookList().filter { it.title.startsWith("moby") }

    /** What Home does with files the user picks (HomeActivity hands them to its view model). */
    private fun importThroughHome(file: File) =
        container.createViewModelFactory(null).create(HomeViewModel::class.java).handleSelectFile(listOf(Uri.fromFile(file)))

    @Test
    fun pickedFileLandsOnTheShelfAndTheSameFileAgainIsRefused() {
        val file = bookFile()
        importThroughHome(file)
        waitFor("the imported book") { shelf().isNotEmpty() }
        val book = shelf().single()
        assertEquals(ImportState.GuestComplete, book.importState)
        assertTrue(File(book.sourceFilePath!!).exists())
        assertTrue(paths.none { it.startsWith("/api/bookshelves") || it.startsWith("/api/files") })

        val states = CopyOnWriteArrayList<ImportPrepareState>()
        val job = container.scope.launch {
            container.bookRepository.getImportPrepareProcessDataFlow().collect { states += it.importPrepareState }
        }
        runBlocking { assertTrue(container.bookRepository.existsBookBeenImported(book.sourceFileMd5)) }
        importThroughHome(file)
        waitFor("the pre-check") { ImportPrepareState.AlreadyImported in states }
        job.cancel()
        assertEquals(1, shelf().size)
    }

    private fun importedBook(): Book {
        container.bookRepository.importBooks(app, listOf(IBookRepository.ImportBookParams.createUserImportParams(app, Uri.fromFile(bookFile()))))
        waitFor("the imported book") { shelf().isNotEmpty() }
        return shelf().single()
    }

    @Test
    fun uploadSendsMetadataThenTheFileThenBindsItAndTheShelfTakesTheServersBook() {
        val book = importedBook()
        val events = runBlocking { container.bookRepository.uploadBooksBatch(listOf(book), emptyList()).toList() }
        assertEquals(1, events.last().successCount)
        assertEquals(
            listOf("/api/bookshelves/books/metadata", "/api/files/upload/init", "/api/files/upload/up1/chunks/0",
                "/api/files/upload/up1/commit", "/api/bookshelves/books/file"),
            paths.filter { it.startsWith("/api/bookshelves") || it.startsWith("/api/files") }
        )
        val uploaded = container.bookRepository.getBookById(book.bookId)!!
        assertEquals(ImportState.Complete, uploaded.importState)
        assertEquals("https://files.test/moby.epub", uploaded.bookFileUrl)
    }

    @Test
    fun refusedBindLeavesTheBookFailedOnTheShelf() {
        bindCode = 500
        val book = importedBook()
        val events = runBlocking { container.bookRepository.uploadBooksBatch(listOf(book), emptyList()).toList() }
        assertEquals(1, events.last().failedCount)
        assertTrue(container.bookRepository.getBookById(book.bookId)!!.importState is ImportState.Failed)
    }

    @Test
    fun syncShowsTheBooksOfTheOpenUsersDatabaseAndAGuestsSyncStaysLocal() {
        val db = ReadinDatabase.getDatabase(app, container.envManager.getCurrentEnv(), "shelf-user")
        runBlocking { db.getBookDao().insertAll(listOf(BookEntity(bookId = "s1", title = "moby dick", sourceFileType = "epub", bookSource = BookSource.UserImport))) }
        container.appDBManager.init("shelf-user")
        container.bookRepository.manualSyncBookList()
        waitFor("the user's shelf") { shelf().map { it.bookId } == listOf("s1") }
        assertTrue(paths.none { it.startsWith("/api/bookshelves") })
    }
}
