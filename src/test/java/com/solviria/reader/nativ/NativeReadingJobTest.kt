package com.solviria.reader.nativ

import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.widget.ReaderMoreSettingsFragment
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.navigator.NativeViewport
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Reading in the native engine: a book opened from the shelf lays out its first chapter and turns pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeReadingJobTest {

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun txtOpensAtItsFirstPageAndTurnsToTheNext() {
        val file = File(ReaderBooks.app.cacheDir, "long.txt").apply {
            writeText((1..2).joinToString("\n") { "第${it}章 标题$it\n" + "这是第${it}章的正文，足够长以排成好几页。\n".repeat(300) })
        }
        val reader = ReaderBooks.start(ReaderBooks.importBook(file))
        val fragment = ReaderBooks.fragmentOf(reader.get())
        val nav = ReaderBooks.shown(fragment)
        // The first chapter is laid out for the page as shown, not for the shorter one the reader had while its bars were
        // laid out: its pages hold as many lines as the next chapter's.
        fun lines(chapter: TextChapter?) = chapter?.takeIf { it.isCompleted }?.getPage(1)?.lines?.size
        ReaderBooks.waitFor("chapters laid out for the page shown") { lines(ReadBook.curTextChapter).let { it != null && it == lines(ReadBook.nextTextChapter) } }
        assertEquals(0, ReadBook.durChapterIndex)
        assertEquals(0, ReadBook.durPageIndex)
        assertTrue("pages=${ReadBook.curTextChapter?.pageSize}", ReadBook.curTextChapter!!.pageSize > 1)

        // The page fills the window, under the menus (no band above or below it), and its text runs from below the header to the
        // footer: a full page's last line ends less than a line's advance above the footer's time. So it stays in listen mode, whose
        // bar's controls draw over the page, and with the menus shown: the chapter is not laid out again.
        val window = reader.get().window.decorView
        val b = (fragment as VisualReaderFragment).binding
        fun top(view: android.view.View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]
        fun pageFillsTheWindow(what: String) {
            Pages.idle()
            val page = nav.readView!!
            assertEquals(what, 0 to window.height, top(page) to top(page) + page.height)
            val full = ReadBook.curTextChapter!!.getPage(1)!!.lines
            val advance = full.zipWithNext { a, c -> c.lineTop - a.lineTop }.max()
            val gap = top(b.pageFooterStatusLayout.findViewById(R.id.tv_footer_time)) - (top(page) + full.last().lineBottom)
            assertTrue("$what: ${full.size} lines end $gap px above the footer (a line: $advance px)", gap in 0f..advance)
            assertTrue(what, top(page) + full.first().lineTop >= top(b.pageHeaderLayout) + b.pageHeaderLayout.height)
        }
        val shown = ReadBook.curTextChapter
        val perPage = lines(shown)
        pageFillsTheWindow("reading, menus hidden")
        fun png(name: String) = File("target/$name.png").outputStream().use { out ->
            android.graphics.Bitmap.createBitmap(window.width, window.height, android.graphics.Bitmap.Config.ARGB_8888)
                .also { window.draw(android.graphics.Canvas(it)) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        }
        png("reader-page")
        // The reading-mode button turns listening on (once the book's stored mode is restored), and back.
        val playbackRow = b.ttsBottomMenu.findViewById<android.view.View>(R.id.cl_menu)
        ReaderBooks.waitFor("reading-mode button") { fragment.viewModel.ttsReadyState.value && b.readingModeIv.isShown }
        Pages.tap(b.readingModeIv)
        ReaderBooks.waitFor("listening mode") { playbackRow.visibility == android.view.View.VISIBLE }
        assertFalse(b.bottomContainer.isShown)
        pageFillsTheWindow("listening, menus hidden")
        ReaderBooks.showMenus(fragment)
        assertTrue(playbackRow.isShown)
        pageFillsTheWindow("listening, menus shown")
        png("reader-page-listening-menus")
        assertTrue(shown === ReadBook.curTextChapter && perPage == lines(shown))
        Pages.tap(b.readingModeIv)
        ReaderBooks.waitFor("reading mode") { playbackRow.visibility != android.view.View.VISIBLE }
        pageFillsTheWindow("reading, menus shown")
        assertTrue(shown === ReadBook.curTextChapter)

        // A paragraph's first line starts two ideographic spaces in (the text's own indent, once; the title not at all);
        // with the first-line indent off (settings, more settings) at the text's left edge.
        val em = ChapterProvider.contentPaint.measureText("\u3000")
        fun firstXs() = ReadBook.curTextChapter!!.getPage(0)!!.lines.filter { it.displayParagraphOffset == 0 }
            .map { l -> l.columns.first { (it as TextColumn).charData != "\u3000" }.start - ChapterProvider.paddingLeft }
        assertTrue("$em ${firstXs()}", firstXs().first() == 0f && firstXs().drop(1).all { abs(it - 2 * em) < em / 4 })
        val indented = ReadBook.curTextChapter
        val sheet = { fragment.childFragmentManager.findFragmentByTag("setting_native")?.childFragmentManager?.fragments.orEmpty() }
        Pages.tap(ReaderBooks.settingsPanel(fragment as VisualReaderFragment).findViewById(R.id.ll_more_settings))
        // The switch is tapped once it shows the stored setting (read after the panel is shown); volume-key turning, never
        // saved, shows on, as the keys turn pages.
        fun shownOn(id: Int) = sheet().firstOrNull { it is ReaderMoreSettingsFragment }?.view?.findViewById<android.widget.CompoundButton>(id)?.isChecked == true
        ReaderBooks.waitFor("more settings, the indent and volume-key turning shown on") { shownOn(R.id.switch_first_line_indent) && shownOn(R.id.switch_volume_key_page_turn) }
        Pages.tap(sheet().first { it is ReaderMoreSettingsFragment }.requireView().findViewById(R.id.switch_first_line_indent))
        ReaderBooks.waitFor("laid out unindented") { ReadBook.curTextChapter !== indented && ReadBook.curTextChapter?.getPage(0)?.lines?.size ?: 0 > 2 }
        assertTrue(firstXs().toString(), firstXs().all { it == 0f })
        val before = nav.currentLocator.value
        assertTrue(before.href.toString(), before.href.toString().contains("readium-txt-chapter-0"))

        assertTrue(nav.goForward(animated = false))
        assertEquals(1, ReadBook.durPageIndex)
        val after = nav.currentLocator.value
        assertTrue("${before.locations.progression} -> ${after.locations.progression}",
            after.locations.progression!! > (before.locations.progression ?: 0.0))
        // A tap turns through the view's page delegate (the animated turn).
        assertTrue(nav.goForward(animated = true))
        assertEquals(2, ReadBook.durPageIndex)

        // A shorter window (the screen split) lays the chapter out again, at the same place.
        val place = ReadBook.durChapterPos
        val tall = ReadBook.curTextChapter
        org.robolectric.RuntimeEnvironment.setQualifiers("+h560dp")
        reader.configurationChange(android.content.res.Configuration(ReaderBooks.app.resources.configuration))
        ReaderBooks.waitFor("laid out for the shorter page") {
            val view = nav.readView!!.curPage.contentTextView
            ReadBook.curTextChapter.let { it !== tall && it?.isCompleted == true } && nav.viewportState.matches(NativeViewport(view.width, view.height))
        }
        Pages.idle()
        val page = nav.readView!!.curVisiblePage
        assertTrue("$place not in ${page.chapterPosition}+${page.charSize}", place - page.chapterPosition in 0 until page.charSize)
    }

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun epubOpensAtItsFirstChapterAndSplitsNoWordAtALineEnd() {
        val fragment = ReaderBooks.open(ReaderBooks.epub(more = 6))
        val nav = ReaderBooks.shown(fragment)
        assertEquals(0, ReadBook.durChapterIndex)
        assertTrue(nav.currentLocator.value.href.toString(), nav.currentLocator.value.href.toString().endsWith("c1.xhtml"))
        assertTrue(ReadBook.curTextChapter!!.content.contains("Text of chapter 1"))
        val lines = ReadBook.curTextChapter!!.getPage(0)!!.lines.map { ReaderBooks.lineText(it) }
        assertTrue(lines.toString(), lines.size > 4)
        lines.zipWithNext().forEach { (a, b) -> assertFalse("$a|$b", a.last().isLetter() && b.first().isLetter()) }
        // No line starts with the space it broke at.
        assertFalse(lines.joinToString("|"), lines.any { it.startsWith(" ") })

        // Justified (settings, more settings, align both ends): a paragraph's lines but its last end at the page's right edge.
        val ragged = ReadBook.curTextChapter
        val sheet = { fragment.childFragmentManager.findFragmentByTag("setting_native")?.childFragmentManager?.fragments.orEmpty() }
        Pages.tap(ReaderBooks.settingsPanel(fragment as VisualReaderFragment).findViewById(R.id.ll_more_settings))
        ReaderBooks.waitFor("more settings") { sheet().any { it is ReaderMoreSettingsFragment && it.view != null } }
        Pages.tap(sheet().first { it is ReaderMoreSettingsFragment }.requireView().findViewById(R.id.switch_align_both_ends))
        fun page() = ReadBook.curTextChapter?.getPage(0)
        ReaderBooks.waitFor("page laid out justified") { ReadBook.curTextChapter !== ragged && page()?.lines?.any { it.columns.size > 1 } == true }
        val ends = page()!!.lines.filter { !it.isParagraphEnd && !it.isTitle }.map { l -> l.columns.last { (it as TextColumn).charData != " " }.end }
        assertTrue(ends.toString(), ends.size > 2 && ends.all { abs(it - ChapterProvider.visibleRight) < 1f })
        // Opened again, the switch shows it on.
        (fragment.childFragmentManager.findFragmentByTag("setting_native") as androidx.fragment.app.DialogFragment).dismissNow()
        Pages.tap(ReaderBooks.settingsPanel(fragment).findViewById(R.id.ll_more_settings))
        ReaderBooks.waitFor("align both ends shown on") {
            sheet().firstOrNull { it is ReaderMoreSettingsFragment }?.view?.findViewById<android.widget.CompoundButton>(R.id.switch_align_both_ends)?.isChecked == true
        }
    }
}
