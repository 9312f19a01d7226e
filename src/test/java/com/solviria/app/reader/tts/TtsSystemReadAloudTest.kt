package com.solviria.app.reader.tts

import com.solviria.app.reader.page.ReaderBooks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
}

