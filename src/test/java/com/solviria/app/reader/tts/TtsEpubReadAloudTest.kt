package com.solviria.app.reader.tts

import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Read aloud of an EPUB with the system engine: the publication's content is its chapters' XHTML text. */
@RunWith(RobolectricTestRunner::class)
class TtsEpubReadAloudTest {

    @Test
    fun barPlayInTheEpubReaderSpeaksTheFirstChapter() {
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.epub(), Locale.US)
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.waitFor("first chapter spoken") { SystemTts.spoken().size >= 2 }
        assertEquals(listOf("Chapter 1", "Text of chapter 1."), SystemTts.spoken().take(2))
    }
}
