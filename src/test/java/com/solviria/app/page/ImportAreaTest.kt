package com.solviria.app.page

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.solviria.app.R
import com.solviria.app.page.Pages.viewModel
import com.solviria.app.page.browser.BrowserActivity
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Getting books in: pasted text, files and links from other apps, the computer import page. */
@RunWith(RobolectricTestRunner::class)
class ImportAreaTest {

    @Before
    fun started() { Pages.awaitInit() }

    /** The title bar's save action: the clickable view around its text. */
    private fun saveAction(page: Activity): View = views(page.window.decorView).filterIsInstance<TextView>()
        .first { it.text == page.getString(com.solviria.app.resource.R.string.text_import_save) }
        .let { text -> generateSequence(text as View) { it.parent as? View }.first { it.hasOnClickListeners() } }

    private fun views(v: View) = Pages.views(v)

    private fun until(what: String, check: () -> Boolean) {
        repeat(200) { if (check()) return; Thread.sleep(50); Pages.idle() }
        error("timed out waiting for $what")
    }

    @Test
    fun pasteTextChoiceOfHomeOpensTextImport() {
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        home.viewModel<HomeViewModel>().onImportTextClick()
        Pages.idle()
        assertEquals(TextImportActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
    }

    @Test
    fun pastedTextIsSavedAsABookOnTheShelfAndOpened() {
        val page = Pages.open<TextImportActivity>(TextImportActivity.buildRoute())
        assertFalse(saveAction(page).isEnabled)
        page.findViewById<EditText>(R.id.editor).setText("  \nMy Pasted Story\nOnce upon a time.")
        assertTrue(saveAction(page).isEnabled)
        saveAction(page).performClick()
        val repo = Pages.container.bookRepository
        until("the book") { repo.getAllDisplayBookListWrapperFlow().value.books.any { it.title == "My Pasted Story" } }
        until("the page to close") { Pages.idle(); page.isFinishing }
        val book = repo.getAllDisplayBookListWrapperFlow().value.books.first { it.title == "My Pasted Story" }
        assertEquals("  \nMy Pasted Story\nOnce upon a time.", File(book.localFilePath).readText())
    }

    @Test
    fun blankTextCannotBeSaved() {
        val page = Pages.open<TextImportActivity>(TextImportActivity.buildRoute())
        page.findViewById<EditText>(R.id.editor).setText(" \n\t ")
        assertFalse(saveAction(page).isEnabled)
    }

    @Test
    fun textBeyondTheLimitIsCutAtTwoHundredThousandCharacters() {
        val page = Pages.open<TextImportActivity>(TextImportActivity.buildRoute())
        val editor = page.findViewById<EditText>(R.id.editor)
        editor.setText("a".repeat(200_005))
        assertEquals(200_000, editor.length())
    }

    private fun share(intent: Intent): ShareReceiveActivity {
        intent.setClass(Pages.app, ShareReceiveActivity::class.java)
        val page = Pages.start<ShareReceiveActivity>(intent)
        until("the share to be handled") { page.isFinishing }
        return page
    }

    @Test
    fun sharedWebLinkOpensInTheInAppBrowser() {
        share(Intent(Intent.ACTION_VIEW, Uri.parse("https://books.test/chapter/1")))
        val started = Pages.nextStarted()!!
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals("https://books.test/chapter/1", started.getStringExtra("url"))
    }

    @Test
    fun sharedBookFileIsCopiedAndHandedToHomeForImport() {
        val file = File(Pages.app.filesDir, "Shared Book.epub").apply { writeText("epub bytes") }
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        val started = Pages.nextStarted()!!
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        @Suppress("DEPRECATION")
        val copy = File(started.getParcelableExtra<Uri>("uri")!!.path!!)
        assertEquals(File(Pages.app.cacheDir, "Shared Book.epub"), copy)
        assertEquals("epub bytes", copy.readText())
    }

    @Test
    fun intentWithoutAFileClosesWithoutOpeningAnything() {
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no file"))
        assertNull(Pages.nextStarted())
    }

    @Test
    fun computerImportOpensFromTheImportServiceAndShowsThePairingAddress() {
        ComputerWebImportService().startImport(Pages.app, com.solviria.app.core.component.WebImportService.ImportType.BOOK)
        val page = Pages.start<ComputerImportGuideActivity>(Pages.nextStarted()!!)
        val texts = views(page.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertNotNull(texts.firstOrNull { it.endsWith("/auth") })
    }
}
