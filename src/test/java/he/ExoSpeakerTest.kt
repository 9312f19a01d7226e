/*
 * Two tests drive the speech stack with no real audio and no real server. The first sets a
 * listener on the shared ExoSpeaker instance and starts its timeout task. It then advances
 * Robolectric's virtual clock, first on the speaker's worker looper and then on the main looper.
 * The second points ChunkConfig at a local socket and reads the opening bytes that
 * ChunkSocketClient writes for a request.
 */
package he

import android.os.Looper
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.chunk.ChunkSocketClient
import com.zenvivo.customSynthesize.library.chunk.ChunkTask
import com.zenvivo.customSynthesize.library.config.ChunkConfig
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import kotlin.concurrent.thread
import speech.SpeakListener
import synthesis.SynthesisError
import synthesis.SynthesisPacket

// The online speaker waits for synthesized audio; when none comes it reports the network timeout
// (-2106) after 30 seconds.
@RunWith(RobolectricTestRunner::class)
class ExoSpeakerTest {

    @Test
    fun audioThatNeverArrivesIsReportedAsTimeoutAfterThirtySeconds() {
        val codes = mutableListOf<Int>()
        // getInstance returns a shared speaker, so the listener set here replaces any listener set
        // earlier in the same process.
        val speaker = ExoSpeaker.getInstance()
        speaker.setListener(object : SpeakListener {
            override fun onSpeakStart(utteranceId: String?) {}
            override fun onSpeakPause() {}
            override fun onSpeakResume() {}
            override fun onSpeakFinish() {}
            override fun onSpeakStop() {}
            override fun onSpeakBufferingStart() {}
            override fun onSpeakBufferingEnd() {}
            override fun onTtsServerError(result: SynthesisError?) {}
            override fun onWordRead(wordStart: Int, wordEnd: Int, sentenceStart: Int, sentenceEnd: Int, sentence: String?) {}
            override fun onAudioReceiveFinish(filePath: String?) {}
            override fun onAudioReceiveInfo(audioInfo: SynthesisPacket?) {}
            override fun onSpeakProgress(progressPercentage: Float, start: Int, end: Int, text: String?) {}
            // Only onError records anything; no other callback is checked.
            override fun onError(code: Int, msg: String?, utterance: Utterance?) { codes += code }
        })
        speaker.startTimeoutTask()
        // The speaker's work runs on a looper whose thread is named ExoPlayerThread; first throws
        // if no such looper exists.
        val worker = shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "ExoPlayerThread" })
        worker.idle()
        // Once pending tasks have run, the clock moves 31 seconds, one second past the 30-second
        // limit, so the timeout fires.
        worker.idleFor(Duration.ofSeconds(31))
        // Running the main looper's queue lets a callback posted there reach the listener before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(-2106), codes)
    }

    // A chunk request first asks the speech server for a token; its eight-byte header opens with the kind, 0x30, 4 and 0.
    @Test
    fun theTokenRequestHeaderCarriesItsFixedBytes() {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            ChunkConfig.getInstance().setHost(server.inetAddress.hostAddress)
            ChunkConfig.getInstance().setPort(server.localPort)
            val client = ChunkSocketClient()
            // requestChunk runs on its own thread because accept below blocks this thread until
            // the client connects.
            thread { client.requestChunk(ChunkTask("t", "Hello", emptyList(), 0, VoiceBean()), null) }
            // readFully blocks until exactly four bytes have arrived.
            val head = ByteArray(4).also { DataInputStream(server.accept().getInputStream()).readFully(it) }
            client.stop()
            // The first byte is decimal 30 and the second is 0x30.
            assertEquals(listOf<Byte>(30, 0x30, 4, 0), head.toList())
        }
    }
}
