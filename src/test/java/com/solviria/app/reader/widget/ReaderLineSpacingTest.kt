package com.solviria.app.reader.widget

import com.solviria.app.core.uicommon.widget.SelectableLinearLayout
import com.solviria.app.reader.R
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Line spacing picked in the native reader's settings panel (1.8) reaches the engine's style
 * (ReaderStyleConfig.lineSpacingExtra, 1.8 * 10 / 1.25 = 14); after reopening the book the engine
 * has it again and the panel shows 1.8 picked.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderLineSpacingTest {

    private fun mainPanel(reader: ReaderActivity) = ReaderBooks.settingsPanel(ReaderBooks.fragmentOf(reader) as NativeReaderFragment)

    @Test
    fun pickedLineSpacingReachesTheEngineAndIsKeptAfterReopening() {
        val bookId = ReaderBooks.importBook(ReaderBooks.txt(12))
        val first = ReaderBooks.start(bookId)
        mainPanel(first.get()).findViewById<android.view.View>(R.id.lineSpacing3).performClick()
        ReaderBooks.waitFor("engine style") { ReaderStyleConfig.lineSpacingExtra == 14 }
        ReaderBooks.waitFor("saved") { runBlocking { ReaderPreference.loadNativeStyleInto(ReaderStyleConfig) }; ReaderStyleConfig.lineSpacingExtra == 14 }
        first.get().finish()
        first.pause().stop().destroy()

        ReaderStyleConfig.lineSpacingExtra = 12 // a new process starts with the engine's default
        val panel = mainPanel(ReaderBooks.start(bookId).get())
        assertEquals("read back at open", 14, ReaderStyleConfig.lineSpacingExtra)
        assertEquals("shown as picked", R.id.lineSpacing3, panel.findViewById<SelectableLinearLayout>(R.id.lineSpacingLayout).getCurrentSelected())
    }
}
