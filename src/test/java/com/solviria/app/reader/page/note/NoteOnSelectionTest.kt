/*
 * Exercises the reader's selection menu end to end under Robolectric, with real touch events,
 * popup windows and dialogs. Each test starts from a book imported through ReaderBooks and moves
 * step by step, polling with waitFor until the page, the popup or the saved state catches up.
 * Saved highlights and notes are read back from the local note repository. The correction tests
 * point the app's Retrofit client at a MockWebServer before the book opens. The server's
 * dispatcher answers by request path and keeps the body of the posted report for the final
 * assertions.
 */
package com.solviria.app.reader.page.note

import android.view.View
import android.widget.EditText
import android.widget.Magnifier
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.widget.note.NoteExportSuccessActivity
import com.solviria.app.reader.widget.note.NoteListActivity
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.solviria.app.resource.R as ResR

/**
 * Highlights and notes from the page: a long press on a line of an EPUB selects it and opens the
 * selection menu; its "highlight" saves an underline, drawn under the line (the same line's menu then
 * cancels it), and its "add note" a note (through the edit-note dialog), each with the selection's
 * CFI; the note list shows each under its tab and exports them; reopened, the book draws them again and a tap on a highlight opens its menu. Its "correction" opens the error report, which lists the server's error types and sends a typed "other" correction.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [NoteOnSelectionTest.NoMagnifier::class])
class NoteOnSelectionTest {

    /** The host draws no window surfaces, so the platform magnifier (shown while selecting) can't copy pixels: it shows nothing here. */
    @Implements(Magnifier::class)
    class NoMagnifier {
        /**
         * Both methods are no-ops, so a selection that shows or hides the magnifier goes on
         * without any pixel copy.
         */
        @Implementation protected fun show(x: Float, y: Float) = Unit
        @Implementation protected fun dismiss() = Unit
    }

    /**
     * The highlight taken from the line starting "Text of" must be a prefix of this text.
     */
    private val quote = "Text of chapter 1."

    /**
     * Blocks the test thread on the repository's local read; called inside waitFor polls, so each
     * check sees the store as it is now.
     */
    private fun savedNotes(bookId: String) = runBlocking { ReaderBooks.container.noteRepository.syncGetLocalNoteList(bookId) }

    /**
     * xxhdpi is 3 pixels per dp, so 360dp gives a 1080-pixel-wide window, the same width used
     * below when measuring lists by hand.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun aHighlightAndANoteMadeFromALongPressAreSavedListedAndExported() {
        ReaderBooks.signInAsGuest()
        val bookId = ReaderBooks.importBook(ReaderBooks.epub(more = 2))
        // The cast is needed because the test reads this fragment's binding, childFragmentManager
        // and page view.
        val fragment = ReaderBooks.fragmentOf(ReaderBooks.launch(bookId)) as NativeReaderFragment
        val nav = ReaderBooks.shown(fragment)

        // A tap on the screen away from a selection, with its menu shown or after the note dialog's Cancel, clears both; the taps after it show and hide the bars.
        val page = nav.readView!!
        // The page's offset in its window; touches are sent to the root view in window
        // coordinates, so column and line positions are shifted by it.
        val at = IntArray(2).also { page.getLocationInWindow(it) }
        // Picks the first visible line whose text starts with text; if no line matches, first
        // throws and the test fails there.
        fun line(text: String) = page.curVisiblePage.lines.first { ReaderBooks.lineText(it).startsWith(text) }
        /** Where a finger goes, in the window, on [line]: at its start, or at its end with [end]. */
        fun spot(line: com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine, end: Boolean = false) =
            at[0] + (if (end) line.columns.last().end - 1 else line.columns.first().start + 1) to at[1] + (line.lineTop + line.lineBottom) / 2
        // Holds for holdMs before lifting: the 50 ms default acts as a tap, while 600 ms is used
        // where a long press is wanted.
        fun onLine(text: String, holdMs: Long = 50) = spot(line(text)).let { (x, y) -> ReaderBooks.touch(page.rootView, x, y, holdMs) }
        // The selection menu is a popup window, and Robolectric tracks the latest popup app-wide,
        // so this reads whichever popup opened last.
        fun menuShown() = shadowOf(ReaderBooks.app).latestPopupWindow?.isShowing == true
        // Runs the whole clear-and-toggle sequence. The tap away is checked first, then two plain
        // taps show and then hide the bars, so the reader ends each use with no selection and no
        // bars.
        fun clearedByATapAway() {
            // The wait comes first so that the tap away always lands while a selection is present.
            ReaderBooks.waitFor("the selection") { page.isSelecting }
            onLine("Paragraph 2")
            ReaderBooks.waitFor("the selection and its menu cleared") { !page.isSelecting && !menuShown() }
            Pages.tap(page)
            ReaderBooks.waitFor("the bars shown") { fragment.binding.topContainer.isShown }
            Pages.tap(page)
            ReaderBooks.waitFor("the bars hidden") { !fragment.binding.topContainer.isShown }
        }
        // A 600 ms hold makes a long press, which opens both the selection and its menu on
        // Paragraph 1.
        onLine("Paragraph 1", holdMs = 600)
        ReaderBooks.waitFor("selection menu") { menuShown() }
        // While it stands, a long press on another line dragged to the end of the line below selects anew, to where the finger lifts.
        val from = line("Paragraph 2")
        // The line right after from on the visible page. If from were the page's last line, the
        // index would run past the list.
        val to = page.curVisiblePage.lines.let { it[it.indexOf(from) + 1] }
        // All four events share this down time and are spaced 600 ms apart. DOWN is at 0 and MOVE
        // at the same spot at +600, which holds the finger as a long press. The second MOVE goes
        // to the end of the next line at +1200, and UP follows at +1800.
        val down = android.os.SystemClock.uptimeMillis()
        listOf(android.view.MotionEvent.ACTION_DOWN to spot(from), android.view.MotionEvent.ACTION_MOVE to spot(from),
            android.view.MotionEvent.ACTION_MOVE to spot(to, end = true), android.view.MotionEvent.ACTION_UP to spot(to, end = true)).forEachIndexed { i, (action, xy) ->
            android.view.MotionEvent.obtain(down, down + i * 600, action, xy.first, xy.second, 0).also { page.rootView.dispatchTouchEvent(it) }.recycle()
        }
        // trimEnd lets the selected text end in whitespace after the line's last words.
        ReaderBooks.waitFor("the dragged selection and its menu") { page.selectText.startsWith("Paragraph 2") && page.selectText.trimEnd().endsWith("of the page.") && menuShown() }
        clearedByATapAway()
        // The add-note dialog's Cancel is checked as a second way into the same cleared state.
        ReaderBooks.longPressAndPick(nav, "Paragraph 1", ResR.string.str_add_note)
        // Waiting on the view, not just the tag, makes sure the dialog's layout is inflated before
        // its buttons are clicked.
        ReaderBooks.waitFor("edit-note dialog") { fragment.childFragmentManager.findFragmentByTag("addNoteDialog")?.view != null }
        fragment.childFragmentManager.findFragmentByTag("addNoteDialog")!!.requireView().findViewById<View>(R.id.cancelNoteTv).performClick()
        // The tag lookup turns null only once the dismissed dialog is removed from the fragment
        // manager.
        ReaderBooks.waitFor("the dialog closed") { fragment.childFragmentManager.findFragmentByTag("addNoteDialog") == null }
        clearedByATapAway()

        // longPressAndPick returns the selected text, which here becomes the highlight's expected
        // text.
        val highlighted = ReaderBooks.longPressAndPick(nav, "Text of", ResR.string.str_highlight)
        assertTrue(highlighted, quote.startsWith(highlighted))
        // single() then fails if the highlight was saved more than once.
        ReaderBooks.waitFor("saved highlight") { savedNotes(bookId).isNotEmpty() }
        val underline = savedNotes(bookId).single()
        assertEquals(NoteType.UNDERLINE, underline.type)
        assertEquals(highlighted, underline.originalText)
        // The range is character offsets within one text node, from 0 to the highlight's length. A
        // highlight of the whole 18-character quote gives ",/1:0,/1:18".
        assertEquals("epubcfi(/6/2!/4/4,/1:0,/1:${highlighted.length})", underline.completeCfi)
        // The page draws the highlight under its line; that line's menu then offers to cancel it, which takes it off the page.
        fun marked() = nav.readView!!.curVisiblePage.lines.first { ReaderBooks.lineText(it) == highlighted }.columns.all { (it as TextColumn).isHighlightDecoration }
        // The highlight is drawn only if every column of the matching line carries the highlight
        // decoration.
        ReaderBooks.waitFor("the highlight drawn") { marked() }
        ReaderBooks.longPressAndPick(nav, "Text of", ResR.string.str_cancel_highlight)
        // Both conditions are required: the note must leave the store and the decoration must
        // leave the page.
        ReaderBooks.waitFor("the highlight cancelled") { savedNotes(bookId).isEmpty() && !marked() }
        ReaderBooks.longPressAndPick(nav, "Text of", ResR.string.str_highlight)
        // size == 1 shows that the cancelled underline was removed rather than kept next to the
        // new one.
        ReaderBooks.waitFor("the highlight made again") { savedNotes(bookId).size == 1 && marked() }

        // Taken after the highlight exists, so the store must end with two notes of different
        // types.
        val noteQuote = ReaderBooks.longPressAndPick(nav, "Paragraph 1", ResR.string.str_add_note)
        ReaderBooks.waitFor("edit-note dialog") { fragment.childFragmentManager.findFragmentByTag("addNoteDialog")?.view != null }
        val dialog = fragment.childFragmentManager.findFragmentByTag("addNoteDialog")!!.requireView()
        // The dialog's quote must be exactly the selected text.
        assertEquals(noteQuote, dialog.findViewById<TextView>(R.id.quoteTv).text.toString())
        // The leading and trailing spaces are there to check that the saved note text is trimmed
        // to "my note".
        dialog.findViewById<EditText>(R.id.noteEt).setText("  my note ")
        dialog.findViewById<View>(R.id.submitNoteTv).performClick()
        // Two means the earlier highlight plus this note.
        ReaderBooks.waitFor("saved note") { savedNotes(bookId).size == 2 }
        val note = savedNotes(bookId).single { it.type == NoteType.NOTE }
        assertEquals("my note", note.note)
        assertEquals(noteQuote, note.originalText)

        // The note list shows the note and, under its other tab, the highlight; "export all" writes both to a text file.
        val list = Robolectric.buildActivity(NoteListActivity::class.java, NoteListActivity.createIntent(fragment.requireContext(), false)).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.noteRecyclerView)
        // RecyclerView creates no rows until it is measured and laid out. This forces a 1080-pixel
        // width and a height of up to 1920, then returns the quote of each row that has one.
        fun shownQuotes(): List<String> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            recycler.layout(0, 0, 1080, recycler.measuredHeight)
            return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(R.id.quoteTv)?.text?.toString() }
        }
        // The list opens on the notes tab, so only the note's quote is shown there.
        ReaderBooks.waitFor("the notes tab's row") { shownQuotes() == listOf(noteQuote) }
        // Switching to the underline tab must show only the highlight.
        list.findViewById<View>(R.id.underlineTabLayout).performClick()
        ReaderBooks.waitFor("the highlights tab's row") { shownQuotes() == listOf(highlighted) }
        // Each list opens without its bottom bar; its more menu offers selection by its word; selecting shows the bar, select-all (then its deselect word, whole), a row's time above its quote and a note's text clear of its check icon.
        fun selects(page: android.app.Activity, menuRow: Int) {
            // The bar must be hidden on entry and shown once selection mode starts.
            val bar = page.findViewById<View>(R.id.bottomActionCardView)
            assertTrue(!bar.isShown)
            page.findViewById<View>(R.id.topMoreIv).performClick()
            // Polls until the more menu popup holds the requested row, because the popup opens
            // asynchronously.
            ReaderBooks.waitFor("more menu") { shadowOf(ReaderBooks.app).latestPopupWindow?.contentView?.findViewById<View>(menuRow) != null }
            val row = shadowOf(ReaderBooks.app).latestPopupWindow.contentView.findViewById<View>(menuRow)
            // The row must hold exactly one text, the "choose" label.
            assertEquals(listOf(page.getString(ResR.string.str_notedetail_choose)), Pages.texts(row))
            row.performClick()
            val selectAll = page.findViewById<TextView>(R.id.selectAllTv)
            // Entering selection mode replaces the header with the select-all label.
            ReaderBooks.waitFor("select-all") { selectAll.text.toString() == page.getString(ResR.string.str_notedetail_selectall) }
            page.findViewById<View>(R.id.selectAllLayout).performClick()
            // After select-all, the same view switches to the deselect-all label.
            ReaderBooks.waitFor("deselect-all") { selectAll.text.toString() == page.getString(ResR.string.str_notedetail_cselectall) }
            // Lets the main looper run for a second so the bar and the header settle before their
            // sizes are checked.
            Pages.idleFor(1000)
            val shown = android.graphics.Rect()
            // A text layout no taller than its view means the label is not cut vertically, and a
            // visible width equal to the view's width means it is not clipped sideways.
            assertTrue(bar.isShown && selectAll.layout.height <= selectAll.height && selectAll.getGlobalVisibleRect(shown) && shown.width() == selectAll.width)
            val rows = page.findViewById<RecyclerView>(R.id.noteRecyclerView).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
            // In each laid-out row, the update time must end at or above the top of the quote.
            assertTrue(rows.isNotEmpty() && rows.all { it.findViewById<View>(R.id.updateTimeTv).bottom <= it.findViewById<View>(R.id.quoteTv).top })
            fun bounds(v: View) = android.graphics.Rect(v.left, v.top, v.right, v.bottom)
            // Rows with no note text pass, so this holds only the note rows to the rule that their
            // text clears the selection icon.
            assertTrue(rows.all { r -> r.findViewById<View>(R.id.noteTv)?.let { !android.graphics.Rect.intersects(bounds(it), bounds(r.findViewById(R.id.selectionIv))) } ?: true })
        }
        // This list and the profile's book-notes page put the selection row under different ids,
        // so the id is passed in.
        selects(list, R.id.menuSelectLayout)
        list.findViewById<View>(R.id.cancelTv).performClick()
        Pages.idleFor(600)
        // After cancel and a short idle, the page must have left selection mode and hidden its bar
        // again.
        assertTrue(!list.findViewById<View>(R.id.bottomActionCardView).isShown)
        list.findViewById<View>(R.id.topMoreIv).performClick()
        ReaderBooks.waitFor("more menu") { menuItem() != null }
        menuItem()!!.performClick()
        // Picking "export all" opens a format dialog before anything is written.
        ReaderBooks.waitFor("export dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.exportTxtLayout) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exportTxtLayout).performClick()
        var started: android.content.Intent? = null
        // The success page opens once the progress dialog's minimum time (900 ms on the main looper) has passed.
        ReaderBooks.waitFor("success page", 20_000) {
            // Each poll advances the main looper by 100 ms, so the progress dialog's 900 ms
            // minimum passes within about ten polls.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // nextStartedActivity removes the intent it returns, so it is stored as soon as one
            // appears.
            started = shadowOf(list).nextStartedActivity; started != null
        }
        assertEquals(NoteExportSuccessActivity::class.java.name, started!!.component!!.className)
        // The exported file's path comes from the intent's "file_path" extra.
        val file = File(started!!.getStringExtra("file_path")!!)
        val text = file.readText()
        // A highlight is written as a quoted line starting with "> ".
        assertTrue(text, text.contains("> $highlighted\n"))
        // A note is written as its trimmed quote, then a blank line, a "Note:" line and the note
        // text.
        assertTrue(text, text.contains("> ${noteQuote.trim()}\n\nNote:\nmy note\n"))
        // The file name starts with the book's title and a hyphen.
        assertTrue(file.name, file.name.startsWith("Tiny Book-"))

        // Profile's notes page lists the book; its row opens the book's own note list.
        val books = Pages.open<android.app.Activity>(com.solviria.app.page.note.ReadNoteActivity.getLaunchConfig())
        // Polls the page's texts until the book title appears among them.
        ReaderBooks.waitFor("the book with notes") { "Tiny Book" in Pages.texts(books.window.decorView) }
        Pages.tap(Pages.label(books.window.decorView, "Tiny Book"))
        // The tap only records an intent; the book's note list is started from that intent by
        // hand.
        val bookNotes = Pages.start<android.app.Activity>(Pages.nextStarted()!!)
        // Idles the looper on each poll until the list has at least one row.
        ReaderBooks.waitFor("its rows") { Pages.idle(); bookNotes.findViewById<RecyclerView>(R.id.noteRecyclerView).childCount > 0 }
        // Runs the same selection-mode checks on this page, with its own more-menu row id.
        selects(bookNotes, R.id.select_item)
    }

    /** Reopened, the book draws its saved highlight and note and the more menu counts them; a tap on the highlight cancels it. */
    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun savedHighlightsComeBackOnReopeningAndATapOnOneCancelsIt() {
        ReaderBooks.signInAsGuest()
        val bookId = ReaderBooks.importBook(ReaderBooks.epub(more = 2))
        // The controller is kept so the activity's lifecycle can be driven to its end below.
        val first = ReaderBooks.start(bookId)
        val firstFragment = ReaderBooks.fragmentOf(first.get())
        val firstNav = ReaderBooks.shown(firstFragment)
        ReaderBooks.longPressAndPick(firstNav, "Text of", ResR.string.str_highlight)
        ReaderBooks.longPressAndPick(firstNav, "Paragraph 1", ResR.string.str_add_note)
        ReaderBooks.waitFor("edit-note dialog") { firstFragment.childFragmentManager.findFragmentByTag("addNoteDialog")?.view != null }
        val dialog = firstFragment.childFragmentManager.findFragmentByTag("addNoteDialog")!!.requireView()
        dialog.findViewById<EditText>(R.id.noteEt).setText("my note")
        dialog.findViewById<View>(R.id.submitNoteTv).performClick()
        // Both notes must be stored before the reader closes; otherwise the reopened book would
        // have nothing to draw.
        ReaderBooks.waitFor("saved highlight and note") { savedNotes(bookId).size == 2 }
        first.get().finish()
        // Finishing and then destroying the first activity means the next start builds a fresh
        // reader that must load notes from storage.
        first.pause().stop().destroy()

        val fragment = ReaderBooks.fragmentOf(ReaderBooks.start(bookId).get()) as NativeReaderFragment
        val nav = ReaderBooks.shown(fragment)
        // A text is counted as marked when any line starting with it is fully decorated; a note's
        // line is drawn decorated as well as a highlight's.
        fun marked(text: String) = nav.readView!!.curVisiblePage.lines.filter { ReaderBooks.lineText(it).startsWith(text) }
            .any { line -> line.columns.all { (it as TextColumn).isHighlightDecoration } }
        ReaderBooks.waitFor("the highlight and the note drawn again") { marked("Text of") && marked("Paragraph 1") }
        // Opens the reader's more menu and returns the entry holding the note count.
        val menu = ReaderBooks.moreMenuEntry(fragment, R.id.tvNoteCount)
        // The count covers both notes, the highlight and the note.
        assertEquals("2", menu.findViewById<TextView>(R.id.tvNoteCount).text.toString())
        // The menu dialog is dismissed so it does not cover the page for the next touch.
        fragment.moreMenuDialog!!.dismiss()
        // A 50 ms hold makes a tap, which on a drawn highlight opens its menu, not a new
        // selection.
        ReaderBooks.longPressAndPick(nav, "Text of", ResR.string.str_cancel_highlight, holdMs = 50)
        // Only the note must be left, both in storage and on the page.
        ReaderBooks.waitFor("the highlight cancelled") { savedNotes(bookId).map { it.type } == listOf(NoteType.NOTE) && !marked("Text of") }
        assertTrue(marked("Paragraph 1"))
    }

    @Test
    fun correctionOfTheSelectionMenuListsTheErrorTypesTheServerSent() {
        // Each correction test runs its own server, shut down in finally even when an assertion
        // fails.
        val server = MockWebServer()
        var report: String? = null
        server.dispatcher = object : Dispatcher() {
            // Answers by path. The report post has its body saved in report, the error-types
            // request gets three types, and any other path gets a success with null data.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/api/reading/corrections") { report = request.body.readUtf8(); """{"code":0,"message":"m","data":null}""" }
                else if (request.path == "/api/reading/corrections/errors")
                    """{"code":0,"message":"m","data":[{"code":"sound","name":"Wrong pronunciation"},{"code":"skip","name":"Words skipped"},{"code":"other","name":"Other"}]}"""
                else """{"code":0,"message":"m","data":null}""")
        }
        server.start()
        try {
            // Waits for app start-up so that the base-URL change below is not overwritten by later
            // initialisation.
            Pages.awaitInit()
            // The URL must be set before the book opens, so that the dialog's error-types request
            // goes to the mock server.
            ReaderBooks.container.retrofitClient.updateServerUrl(server.url("/").toString())
            val fragment = ReaderBooks.open(ReaderBooks.epub(more = 3)) as NativeReaderFragment
            ReaderBooks.longPressAndPick(ReaderBooks.shown(fragment), "Text of", ResR.string.str_correction)
            ReaderBooks.waitFor("error-report dialog") { fragment.childFragmentManager.findFragmentByTag("tts_error_commit")?.view != null }
            val dialog = fragment.childFragmentManager.findFragmentByTag("tts_error_commit")!!.requireView()
            // The dialog's two buttons must show the cancel and confirm strings.
            assertEquals(listOf(R.string.cancel, R.string.confirm).map(dialog.context::getString), listOf(R.id.btnCancel, R.id.btnConfirm).map { dialog.findViewById<TextView>(it).text.toString() })
            val list = dialog.findViewById<RecyclerView>(R.id.rvErrorOptions)
            // Measures and lays out the options list by hand at a 1080-pixel width so its rows
            // exist, then returns their texts.
            fun shownTypes(): List<String> {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
                list.layout(0, 0, 1080, list.measuredHeight)
                return Pages.texts(list)
            }
            // The server sends three types, but the list shows only two; the "other" entry is not
            // a row and is reached through its own label below.
            ReaderBooks.waitFor("the server's error types") { shownTypes() == listOf("Wrong pronunciation", "Words skipped") }
            // "Other" opens the free-text correction, which is sent with the report.
            Pages.tap(Pages.label(dialog, dialog.context.getString(ResR.string.str_other)))
            val other = dialog.findViewById<EditText>(R.id.etOtherInput)
            // Tapping Other must reveal the free-text field.
            assertTrue(other.isShown)
            other.setText("Reads willows as pillows")
            Pages.tap(Pages.label(dialog, dialog.context.getString(R.string.confirm)))
            // The typed correction must appear in the posted body.
            ReaderBooks.waitFor("the report") { report?.contains("Reads willows as pillows") == true }
        } finally {
            server.shutdown()
        }
    }

    /** Text typed under "Other" and then taken back (Other tapped again) is not sent with the picked error type. */
    @Test
    fun aCorrectionWhoseOtherWasTakenBackSendsNoneOfItsText() {
        val server = MockWebServer()
        var report: String? = null
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/api/reading/corrections") { report = request.body.readUtf8(); """{"code":0,"message":"m","data":null}""" }
                else if (request.path == "/api/reading/corrections/errors") """{"code":0,"message":"m","data":[{"code":"sound","name":"Wrong pronunciation"},{"code":"skip","name":"Words skipped"}]}"""
                else """{"code":0,"message":"m","data":null}""")
        }
        server.start()
        try {
            Pages.awaitInit()
            ReaderBooks.container.retrofitClient.updateServerUrl(server.url("/").toString())
            val fragment = ReaderBooks.open(ReaderBooks.epub(more = 4)) as NativeReaderFragment
            ReaderBooks.longPressAndPick(ReaderBooks.shown(fragment), "Text of", ResR.string.str_correction)
            ReaderBooks.waitFor("error-report dialog") { fragment.childFragmentManager.findFragmentByTag("tts_error_commit")?.view != null }
            val dialog = fragment.childFragmentManager.findFragmentByTag("tts_error_commit")!!.requireView()
            val list = dialog.findViewById<RecyclerView>(R.id.rvErrorOptions)
            // The list is laid out on each poll because its rows exist only after layout.
            ReaderBooks.waitFor("the server's error types") {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
                list.layout(0, 0, 1080, list.measuredHeight)
                list.childCount == 2
            }
            val other = dialog.context.getString(ResR.string.str_other)
            // The first tap on Other opens the text field; the second, after typing, takes it
            // back.
            Pages.tap(Pages.label(dialog, other))
            dialog.findViewById<EditText>(R.id.etOtherInput).setText("Reads willows as pillows")
            Pages.tap(Pages.label(dialog, other))
            // Picks the second row, "Words skipped", as the error type to send.
            list.getChildAt(1).performClick()
            Pages.tap(Pages.label(dialog, dialog.context.getString(R.string.confirm)))
            ReaderBooks.waitFor("the report") { report != null }
            // The body must name the picked type and must not contain any of the withdrawn text.
            assertTrue(report!!, report!!.contains("Words skipped") && !report!!.contains("willows"))
        } finally {
            server.shutdown()
        }
    }

    /** The error report the system recreates (the phone turned) is back and still sends the selection's text. */
    @Test
    fun aRecreatedCorrectionStillSendsTheSelectedText() {
        val server = MockWebServer()
        var report: String? = null
        server.dispatcher = object : Dispatcher() {
            // This server has no error-types answer, so that request gets null data and the
            // dialog's list is not the subject here.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/api/reading/corrections") { report = request.body.readUtf8(); """{"code":0,"message":"m","data":null}""" }
                else """{"code":0,"message":"m","data":null}""")
        }
        server.start()
        try {
            Pages.awaitInit()
            ReaderBooks.container.retrofitClient.updateServerUrl(server.url("/").toString())
            // Started through a controller, as recreate needs one.
            val reader = ReaderBooks.start(ReaderBooks.importBook(ReaderBooks.epub(more = 5)))
            val fragment = ReaderBooks.fragmentOf(reader.get()) as NativeReaderFragment
            ReaderBooks.longPressAndPick(ReaderBooks.shown(fragment), "Text of", ResR.string.str_correction)
            ReaderBooks.waitFor("error-report dialog") { fragment.childFragmentManager.findFragmentByTag("tts_error_commit")?.view != null }
            // Recreating the activity destroys and rebuilds the fragments, so the dialog must be
            // restored by the fragment manager under the same tag.
            reader.recreate()
            // The fragment is fetched again from the new activity, because the old instance is
            // gone.
            val again = ReaderBooks.fragmentOf(reader.get())
            ReaderBooks.waitFor("error-report dialog again") { again.childFragmentManager.findFragmentByTag("tts_error_commit")?.view != null }
            val dialog = again.childFragmentManager.findFragmentByTag("tts_error_commit")!!.requireView()
            Pages.tap(Pages.label(dialog, dialog.context.getString(ResR.string.str_other)))
            dialog.findViewById<EditText>(R.id.etOtherInput).setText("Reads willows as pillows")
            Pages.tap(Pages.label(dialog, dialog.context.getString(R.string.confirm)))
            ReaderBooks.waitFor("the report") { report != null }
            // The report sent from the restored dialog must still carry the selected text taken
            // before recreation.
            assertTrue(report!!, report!!.contains("Text of"))
        } finally {
            server.shutdown()
        }
    }

    /** The "export all" row of the list's more menu (a balloon popup window). */
    private fun menuItem(): View? =
        shadowOf(ReaderBooks.app).latestPopupWindow?.contentView?.findViewById(R.id.menuExportAllLayout)
}
