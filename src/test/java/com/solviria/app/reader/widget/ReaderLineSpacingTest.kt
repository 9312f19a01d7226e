package com.solviria.app.reader.widget

import com.solviria.app.core.uicommon.widget.SelectableLinearLayout
import com.solviria.app.reader.R
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Line spacing picked in the native reader's settings panel (1.8) reaches the engine's style
 * (ReaderStyleConfig.lineSpacingExtra, 1.8 * 10 / 1.25 = 14) and each step moves the page's lines;
 * after reopening the book the engine has it again and the panel shows 1.8 picked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ReaderLineSpacingTest {

    private fun mainPanel(reader: ReaderActivity) = ReaderBooks.settingsPanel(ReaderBooks.fragmentOf(reader) as NativeReaderFragment)

    @Test
    fun pickedLineSpacingReachesTheEngineAndIsKeptAfterReopening() {
        val bookId = ReaderBooks.importBook(ReaderBooks.txt(12))
        val first = ReaderBooks.start(bookId)
        ReaderBooks.shown(ReaderBooks.fragmentOf(first.get()))
        val sheet = mainPanel(first.get())
        // Each step (1.4, 1.5, 1.8) moves the page's fifth line down visibly (a page being laid out shows one line).
        fun fifthLineTop() = NativeNavigatorFragment.activeReadView!!.curVisiblePage.lines.getOrNull(4)?.lineTop
        for ((step, stored) in listOf(R.id.lineSpacing1 to 11, R.id.lineSpacing2 to 12, R.id.lineSpacing3 to 14)) {
            val before = fifthLineTop()
            sheet.findViewById<android.view.View>(step).performClick()
            ReaderBooks.waitFor("engine style $stored, page laid out again") { ReaderStyleConfig.lineSpacingExtra == stored && (fifthLineTop() ?: before) != before }
            if (stored > 11) assertTrue("${fifthLineTop()} after $before", fifthLineTop()!! - before!! > 10)
        }
        ReaderBooks.waitFor("saved") { runBlocking { ReaderPreference.loadNativeStyleInto(ReaderStyleConfig) }; ReaderStyleConfig.lineSpacingExtra == 14 }
        first.get().finish()
        first.pause().stop().destroy()

        ReaderStyleConfig.lineSpacingExtra = 12 // a new process starts with the engine's default
        val panel = mainPanel(ReaderBooks.start(bookId).get())
        assertEquals("read back at open", 14, ReaderStyleConfig.lineSpacingExtra)
        assertEquals("shown as picked", R.id.lineSpacing3, panel.findViewById<SelectableLinearLayout>(R.id.lineSpacingLayout).getCurrentSelected())
    }
}
