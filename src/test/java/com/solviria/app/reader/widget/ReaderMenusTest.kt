package com.solviria.app.reader.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import app.reader.databinding.ShareActionsBinding
import com.solviria.app.resource.R as ResR
import java.io.File
import com.solviria.app.reader.R
import app.playback.state.PlaybackState
import com.solviria.app.page.Pages
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.tts.SystemTts
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.widget.note.NoteListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The reader's menus, shown and hidden by a tap in the page's middle; the top menu and its "more" menu: notes, rename, delete, back, a PDF's convert button. */
@RunWith(RobolectricTestRunner::class)
class ReaderMenusTest {

    private fun open(chapters: Int) = ReaderBooks.open(ReaderBooks.txt(chapters)) as VisualReaderFragment

    private fun tap(fragment: VisualReaderFragment, id: Int) {
        ReaderBooks.showMenus(fragment)
        fragment.binding.readerTopMenu.findViewById<View>(id).performClick()
    }

    /**
     * A tap in the page's middle hides the bars (shown by the voice choice; the page's header names the chapter), a tap
     * at the right edge still turns the page, another tap in the middle shows them; while reading aloud they hide by themselves.
     * The phone is in dark mode: the bars' words stand out from the bars.
     */
    @Test
    @Config(qualifiers = "night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTapInThePagesMiddleShowsAndHidesTheMenus() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(3))
        val page = ReaderBooks.shown(fragment).readView!!
        val bars = listOf(fragment.binding.topContainer, fragment.binding.bottomContainer)
        fun middle() = ReaderBooks.touch(page, page.width / 2f, page.height / 2f)
        assertTrue(bars.all { it.isShown })
        ReaderBooks.waitFor("the chapter's title in the header") { fragment.binding.topChapterTv.text.toString() == "第1章 标题1" }
        // The title is drawn where the header stands, over the page: its band is not all page colour.
        val header = fragment.binding.topChapterTv
        val window = fragment.requireActivity().window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val at = IntArray(2).also { header.getLocationInWindow(it) }
        val band = (at[1] until at[1] + header.height).flatMap { y -> (at[0] until at[0] + header.width).map { shot.getPixel(it, y) } }
        assertTrue("the chapter's title shows in the header's band", band.toSet().size > 1)
        // The top bar's "Reader AI layout" and the read-aloud bar's speed: at least 3:1 against the colour most drawn behind them.
        val words = listOf(fragment.binding.readerTopMenu.findViewById<TextView>(R.id.tv_convert)) + listOf(R.id.tv_speed, R.id.tv_label_speed).map { fragment.binding.ttsBottomMenu.findViewById<TextView>(it) }
        for (word in words) Pages.assertReadable(word, Pages.mostDrawn(word))
        middle()
        ReaderBooks.waitFor("menus hidden") { bars.none { it.isShown } }
        val first = ReaderBooks.pageText()
        ReaderBooks.touch(page, page.width - 20f, page.height / 2f)
        ReaderBooks.waitFor("the next page") { ReaderBooks.pageText() != first }
        assertTrue(bars.none { it.isShown })
        middle()
        ReaderBooks.waitFor("menus shown") { bars.all { it.isShown } }

        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.holdCurrentUtterance()
        SystemTts.waitFor("playing") { tts.playbackState.value == PlaybackState.Playing }
        middle()
        middle()
        ReaderBooks.waitFor("menus shown while reading aloud") { bars.all { it.isShown } }
        Pages.idleFor(3_000)
        ReaderBooks.waitFor("menus hidden by themselves") { bars.none { it.isShown } }
    }

    @Test
    fun theNotesEntryOfTheMoreMenuOpensTheNoteList() {
        ReaderBooks.signInAsGuest()
        val fragment = open(7)
        ReaderBooks.moreMenuEntry(fragment, R.id.menu_notes)
        val activity = shadowOf(fragment.requireActivity())
        ReaderBooks.waitFor("note list") { activity.peekNextStartedActivity() != null }
        assertEquals(NoteListActivity::class.java.name, activity.nextStartedActivity.component!!.className)
    }

    /** The dialog the reader shows titled [title]: [typed] goes into its field, then its positive button is tapped. */
    private fun answer(fragment: VisualReaderFragment, title: String, typed: String? = null) {
        var dialog: View? = null
        ReaderBooks.waitFor("the dialog $title") {
            dialog = fragment.requireActivity().supportFragmentManager.findFragmentByTag("common_dialog")?.view?.takeIf { title in Pages.texts(it) }; dialog != null
        }
        typed?.let { dialog!!.findViewById<android.widget.EditText>(com.solviria.app.core.R.id.editText).setText(it) }
        dialog!!.findViewById<View>(com.solviria.app.core.R.id.positiveBtn).performClick()
        Pages.idle()
    }

    /**
     * The more menu names its notes and timer rows; its rename asks for the title and the author, and the menu and the
     * shelf show the new title; its delete asks as the library's does, the book leaves the shelf and the reader closes.
     */
    @Test
    fun theMoreMenuRenamesAndDeletesTheBook() {
        val fragment = open(4)
        ReaderBooks.moreMenuEntry(fragment, R.id.menu_rename)
        answer(fragment, fragment.getString(ResR.string.str_title), "Moby Dick")
        answer(fragment, fragment.getString(ResR.string.str_author), "Herman Melville")
        val shelf = Pages.open<com.solviria.app.page.home.HomeActivity>(com.solviria.app.page.home.HomeActivity.createForLibrary())
        fun shelfTitles(): List<String> {
            val library = shelf.supportFragmentManager.fragments.filterIsInstance<com.solviria.app.page.home.fragment.MyLibraryFragment>().firstOrNull()
            val list = library?.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(com.solviria.app.R.id.allBooksRecyclerView) ?: return emptyList()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return Pages.texts(list)
        }
        ReaderBooks.waitFor("the new title on the shelf") { "Moby Dick" in shelfTitles() }
        val menu = Pages.texts(ReaderBooks.moreMenuEntry(fragment, R.id.menu_delete))
        listOf("Moby Dick", "Herman Melville", fragment.getString(ResR.string.str_notes), fragment.getString(ResR.string.str_reader_timer_setting)).forEach { assertTrue(it, it in menu) }
        answer(fragment, fragment.getString(ResR.string.str_delete))
        ReaderBooks.waitFor("the reader closed") { fragment.requireActivity().isFinishing }
        ReaderBooks.waitFor("the book gone from the shelf") { "Moby Dick" !in shelfTitles() }
    }

    @Test
    fun theBackButtonClosesTheReader() {
        val fragment = open(9)
        tap(fragment, R.id.img_back)
        assertTrue(fragment.requireActivity().isFinishing)
    }

    /** A one-page PDF (its pages are not drawn here: the host has no PDF renderer). */
    private fun pdf(): File = File(ReaderBooks.app.cacheDir, "one.pdf").apply {
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>")
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj $o endobj\n") } }
        val xref = out.length
        out.append("xref\n0 4\n0000000000 65535 f \n").append(offsets.joinToString("") { "%010d 00000 n \n".format(it) })
        out.append("trailer << /Size 4 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        writeText(out.toString())
    }

    /** The host's PdfRenderer can't open files here (its file-descriptor call is missing on the JVM): the page count the reader asks for at open is stood in for. */
    @Implements(PdfRenderer::class)
    class OnePagePdfRenderer {
        @Implementation protected fun __constructor__(input: ParcelFileDescriptor) = Unit
        @Implementation protected fun getPageCount(): Int = 1
        @Implementation protected fun close() = Unit
    }

    @Test
    @Config(shadows = [OnePagePdfRenderer::class])
    fun thePdfsConvertButtonShowsTheConversionConfirmation() {
        val fragment = ReaderBooks.open(pdf()) as VisualReaderFragment
        // The convert button: the toolbar the top menu's binding gives the click to; the bars show on a tap in the page's middle.
        val button = DataBindingUtil.getBinding<ShareActionsBinding>(fragment.binding.readerTopMenu.getChildAt(0))!!.toolbarLayout
        assertEquals("the convert button shown for a PDF", View.VISIBLE, button.visibility)
        val page = (fragment.navigator as org.readium.r2.navigator.VisualNavigator).publicationView
        ReaderBooks.touch(page, page.width / 2f, page.height / 2f)
        ReaderBooks.waitFor("menus shown") { button.isShown }
        button.performClick()
        var dialog: RemindConfirmDialog? = null
        ReaderBooks.waitFor("confirmation") {
            dialog = fragment.childFragmentManager.findFragmentByTag("pdf_convert_confirm") as? RemindConfirmDialog; dialog?.view != null
        }
        assertEquals(fragment.getString(ResR.string.str_ready_to_start_conversion), dialog!!.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
    }
}
