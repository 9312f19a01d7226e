package com.solviria.app.reader.tts

import android.content.Intent
import android.net.Uri
import com.solviria.app.page.Pages
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.external.ShareReceiveActivity
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The listen link opens the book and speaks it. A class of its own (a JVM of its own in the reader-tests run): the reader it
 * opens keeps speaking, and in TtsSystemReadAloudTest's JVM it made the next test's playback state timing-dependent.
 */
@RunWith(RobolectricTestRunner::class)
class TtsListenLinkTest {

    @Test
    fun theListenLinkOpensTheBookAndSpeaksIt() {
        SystemTts.openWithSystemVoice(ReaderBooks.txt(5), storedModeFirst = false) { id ->
            Robolectric.buildActivity(AboutActivity::class.java).setup() // the app is open (the reader starts from its top activity)
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("readin://page/reader?bookId=$id&enableSpeechMode=1"))
            Robolectric.buildActivity(ShareReceiveActivity::class.java, link).setup()
            // The link starts listening at the first page shown, with the voice chosen by then: none before the pick (the server's,
            // unreachable here, so it keeps loading). The system voice is picked once that start is under way, and takes over
            // (picked during the start's session open, the pick found it paused and did not resume: a busy machine's failure).
            Robolectric.buildActivity(ReaderActivity::class.java, Pages.awaitStarted()).setup().get().also { reader ->
                SystemTts.waitFor("the link's read-aloud started") { (ReaderBooks.fragmentOf(reader) as VisualReaderFragment).viewModel.ttsViewModel?.isWaiting() == true }
            }
        }
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }
        assertEquals("第1章 标题1\n\u3000\u3000这是第1章的正文。", SystemTts.spoken().first())
    }
}
