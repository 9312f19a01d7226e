package com.solviria.app.reader.tts

import android.content.Intent
import android.net.Uri
import com.solviria.app.page.Pages
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.external.ShareReceiveActivity
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Read aloud with the system engine, started from the reader's play entry. */
@RunWith(RobolectricTestRunner::class)
class TtsSystemReadAloudTest {

    @Test
    fun playFromTheTxtReaderSpeaksTheBooksFirstSentence() {
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.txt(6))
        fragment.playFromCurrentPage()
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }
        assertEquals("第1章 标题1\n这是第1章的正文。", SystemTts.spoken().first())
    }

    @Test
    fun theListenLinkOpensTheBookAndSpeaksIt() {
        SystemTts.openWithSystemVoice(ReaderBooks.txt(6)) { id ->
            Robolectric.buildActivity(AboutActivity::class.java).setup() // the app is open (the reader starts from its top activity)
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("readin://page/reader?bookId=$id&enableSpeechMode=1"))
            Robolectric.buildActivity(ShareReceiveActivity::class.java, link).setup()
            Robolectric.buildActivity(ReaderActivity::class.java, Pages.awaitStarted()).setup().get()
        }
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }
        assertEquals("第1章 标题1\n这是第1章的正文。", SystemTts.spoken().first())
    }
}

