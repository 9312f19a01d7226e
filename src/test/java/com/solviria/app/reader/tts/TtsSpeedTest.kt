package com.solviria.app.reader.tts

import com.solviria.app.reader.page.ReaderBooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.robolectric.RobolectricTestRunner

/** A speed set in the speed popup (its preferences model and local editor) reaches the playing system engine. */
@RunWith(RobolectricTestRunner::class)
class TtsSpeedTest {

    @Test
    fun speedCommittedInThePopupReachesThePlayingEngine() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(5))
        fragment.playFromCurrentPage()
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }

        val model = tts.createPreferencesViewModel()
        val editor = model.editor.value
        assertTrue(editor.javaClass.simpleName, editor is LocalTtsPreferencesEditor)
        (editor as LocalTtsPreferencesEditor).speed.set(1.5)
        model.commit()

        val navigator = tts.mediaService.session.value!!.navigator as TtsNavigator<*, *, *, *>
        SystemTts.waitFor("speed applied") { (navigator.settings.value as AndroidTtsSettings).speed == 1.5 }
        assertEquals(1.5, tts.createPreferencesViewModel().preferencesFlow.value.speed)
    }
}
