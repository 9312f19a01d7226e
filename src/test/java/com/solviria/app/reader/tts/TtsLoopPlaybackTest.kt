package com.solviria.app.reader.tts

import app.playback.state.PlaybackState
import com.solviria.app.reader.page.ReaderBooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.robolectric.RobolectricTestRunner

/** Sentence loop chosen while the system engine reads: the loop is bounded by the sentence being spoken. */
@RunWith(RobolectricTestRunner::class)
class TtsLoopPlaybackTest {

    @Test
    fun sentenceLoopIsBoundedByTheSpokenSentence() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(2))
        fragment.playFromCurrentPage()
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }
        SystemTts.holdCurrentUtterance()
        SystemTts.waitFor("playing") { tts.playbackState.value == PlaybackState.Playing }
        val navigator = tts.mediaService.session.value!!.navigator as TextAwareMediaNavigator<*, *, *>
        val spoken = navigator.location.value.utteranceLocator

        tts.setLoopPlaybackMode(TtsLoopPlaybackMode.SENTENCE)
        SystemTts.waitFor("loop bounds") { tts.loopPlaybackBounds != null }
        val bounds = tts.loopPlaybackBounds!!
        assertEquals(TtsLoopPlaybackMode.SENTENCE, bounds.mode)
        assertEquals(spoken.locations.otherLocations["charOffsetInChapter"], bounds.startLocator.locations.otherLocations["charOffsetInChapter"])
        assertFalse(bounds.isOutOfBounds(spoken))
        assertTrue(bounds.endExclusiveLocator?.let { bounds.isOutOfBounds(it) } ?: false)
    }
}
