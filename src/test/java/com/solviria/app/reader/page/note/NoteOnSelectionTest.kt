package com.solviria.app.reader.page.note

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.reader.note.NoteListAdapter
import app.reader.note.NoteUiState
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.reader.R
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.widget.note.NoteExportSuccessActivity
import com.solviria.app.reader.widget.note.NoteListActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import selection.EnhancedSelectionData
import selection.SelectionData

/**
 * Notes in the reader: the selection menu's "note" action on text of chapter 1 saves a note in the
 * app's note repository, the note list shows it and exports it. The selection itself is handed
 * to the view model as the native engine would (its laid-out pages are not there yet).
 */
@RunWith(RobolectricTestRunner::class)
class NoteOnSelectionTest {

    private val quote = "Text of chapter 1."

    private fun noteOnSelection(fragment: NativeReaderFragment, noteText: String) {
        val vm = fragment.viewModel
        val publication = vm.getRepositoryInfo().publication
        val locator = publication.locatorFromLink(publication.readingOrder[0])!!.copy(text = Locator.Text(highlight = quote))
        val cfi = "epubcfi(/6/2!/4/4,/1:0,/1:18)"
        val parsed = CFIUtil.parse(cfi)!!
        val selection = EnhancedSelectionData(
            SelectionData(android.graphics.RectF(), android.graphics.RectF(), false, Locator.Text(null, quote, null), ""),
            cfi, parsed, locator,
        )
        val data = SelectionOperateData(
            renderView = fragment.requireView(),
            selectionData = selection,
            groupedRelations = vm.getSelectionCfiRelations(parsed, locator),
            hasTtsService = false,
            shouldShowAskAi = false,
        )
        vm.handleClickAddOrModifyNoteMenu(data, fragment.readerInjector())
        ReaderBooks.waitFor("edit-note dialog") { fragment.childFragmentManager.findFragmentByTag("addNoteDialog")?.view != null }
        val dialog = fragment.childFragmentManager.findFragmentByTag("addNoteDialog")!!.requireView()
        assertEquals(quote, dialog.findViewById<android.widget.TextView>(R.id.quoteTv).text.toString())
        dialog.findViewById<EditText>(R.id.noteEt).setText(noteText)
        dialog.findViewById<View>(R.id.submitNoteTv).performClick()
    }

    private fun savedNotes(bookId: String) = runBlocking { ReaderBooks.container.noteRepository.syncGetLocalNoteList(bookId) }

    private fun openNoteList(fragment: NativeReaderFragment): NoteListActivity =
        Robolectric.buildActivity(NoteListActivity::class.java, NoteListActivity.createIntent(fragment.requireContext(), false)).setup().get()

    private fun rows(list: NoteListActivity): List<Any?> {
        val recycler = list.findViewById<RecyclerView>(R.id.noteRecyclerView)
        ReaderBooks.waitFor("note list rows") { (recycler.adapter as NoteListAdapter).getItems().any { it is NoteUiState } }
        return (recycler.adapter as NoteListAdapter).getItems()
    }

    @Test
    fun aNoteOnASelectionIsSavedForTheBookAndListed() {
        val bookId = ReaderBooks.importBook(ReaderBooks.epub())
        val fragment = ReaderBooks.fragmentOf(ReaderBooks.launch(bookId)) as NativeReaderFragment
        noteOnSelection(fragment, "  my note ")
        ReaderBooks.waitFor("saved note") { savedNotes(bookId).isNotEmpty() }
        val note = savedNotes(bookId).single()
        assertEquals(NoteType.NOTE, note.type)
        assertEquals("my note", note.note)
        assertEquals(quote, note.originalText)
        assertEquals("epubcfi(/6/2!/4/4,/1:0,/1:18)", note.completeCfi)

        val shown = rows(openNoteList(fragment)).filterIsInstance<NoteUiState>().single()
        assertEquals("my note", shown.noteText)
        assertEquals(quote, shown.quote)
    }

    @Test
    fun theNoteListExportsAllNotesToATextFileAndOpensTheSuccessPage() {
        val bookId = ReaderBooks.importBook(ReaderBooks.epub())
        val fragment = ReaderBooks.fragmentOf(ReaderBooks.launch(bookId)) as NativeReaderFragment
        noteOnSelection(fragment, "exported note")
        ReaderBooks.waitFor("saved note") { savedNotes(bookId).isNotEmpty() }
        val list = openNoteList(fragment)
        rows(list)
        list.findViewById<View>(R.id.topMoreIv).performClick()
        ReaderBooks.waitFor("more menu") { menuItem() != null }
        menuItem()!!.performClick()
        ReaderBooks.waitFor("export dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.exportTxtLayout) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exportTxtLayout).performClick()
        var started: android.content.Intent? = null
        // The success page opens once the progress dialog's minimum time (900 ms on the main looper) has passed.
        ReaderBooks.waitFor("success page", 20_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            started = shadowOf(list).nextStartedActivity; started != null
        }
        assertEquals(NoteExportSuccessActivity::class.java.name, started!!.component!!.className)
        val file = File(started!!.getStringExtra("file_path")!!)
        val text = file.readText()
        assertTrue(text, text.contains("> $quote\n\nNote:\nexported note\n"))
        assertTrue(file.name, file.name.startsWith("Tiny Book-"))
    }

    /** The "export all" row of the list's more menu (a balloon popup window). */
    private fun menuItem(): View? =
        shadowOf(ReaderBooks.app).latestPopupWindow?.contentView?.findViewById(R.id.menuExportAllLayout)
}
