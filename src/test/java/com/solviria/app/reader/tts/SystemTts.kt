package com.solviria.app.reader.tts

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.usecase.ReadingModeUseCase
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The system TTS service under Robolectric: voices, engines that connect, the playback service bound. */
internal object SystemTts {
    private val connected = mutableSetOf<TextToSpeech>()

    /** Like ReaderBooks.waitFor, while answering each new TextToSpeech's connection. */
    fun waitFor(what: String, cond: () -> Boolean) = ReaderBooks.waitFor(what) {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { if (connected.add(it)) shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        cond()
    }

    val engine: TextToSpeech get() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /** The utterance the engine speaks since holdCurrentUtterance (its id, for the reader listener's "done"). */
    var held: String? = null

    /**
     * Waits for the engine's first words, then the engine keeps speaking the utterance it has (no more "done" reports), as a
     * long sentence would; returns the reader's listener. Meanwhile the main looper runs a task at a time, so the reader gets
     * no "done" before the hold (a whole idle may read the book to its end). "Start" still reaches the reader: the engine
     * posts it after the text is queued, so it may come after this.
     */
    fun holdCurrentUtterance(): UtteranceProgressListener {
        step("speech") { spoken().isNotEmpty() }
        return shadowOf(engine).utteranceProgressListener.also { reader -> held = null; engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) { held = id; reader.onStart(id) }
            override fun onDone(id: String) {}
            @Deprecated("Deprecated in Java") override fun onError(id: String) {}
        }) }
    }

    /** Runs the main looper one task at a time until [cond] holds ([ms] at most), so no "done" report of the engine slips past the test. */
    fun step(what: String, ms: Long = 30_000, cond: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            waitFor("engine connected") { true }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; spoken ${spoken()}" }
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
        }
    }

    fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    /** Opens [book] in the reader (through [launch]) and picks a system voice (of [locale]) in the voice panel. */
    fun openWithSystemVoice(
        book: java.io.File,
        locale: Locale = Locale.CHINA,
        storedModeFirst: Boolean = true,
        launch: (String) -> ReaderActivity = ReaderBooks::launch,
    ): Pair<VisualReaderFragment, TtsViewModel> {
        connected.clear()
        val app = ReaderBooks.app
        ShadowTextToSpeech.addVoice(Voice("${locale.toLanguageTag().lowercase()}-x-sys", locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val service = Robolectric.buildService(MediaService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService::class.java), service.onBind(Intent(app, MediaService::class.java)))
        val id = ReaderBooks.importBook(book)
        val fragment = ReaderBooks.fragmentOf(launch(id)) as VisualReaderFragment
        waitFor("tts view model") { fragment.viewModel.ttsViewModel != null }
        val tts = fragment.viewModel.ttsViewModel!!
        var local: VoiceItem.LocalVoiceItem? = null
        waitFor("system voice listed") { local = runBlocking { tts.getVoiceListFlow().first() }.filterIsInstance<VoiceItem.LocalVoiceItem>().firstOrNull(); local != null }
        // The book's stored mode is restored after the open (ttsReadyState): until then the button would flip the mode it replaces.
        // ([storedModeFirst] false: a link that starts listening itself sets the mode, and the button is left alone.)
        if (storedModeFirst) {
            val modes = ReaderViewModel::class.java.getDeclaredField("readingModeUseCase").apply { isAccessible = true }.get(fragment.viewModel) as ReadingModeUseCase
            waitFor("the book's reading mode restored") { modes.ttsReadyState.value }
        }
        // The reading-mode button turns listening on (the bar's playback row shows) unless the app is listening already (the mode
        // outlives a book); the bar's voice button opens the voice list, where the system voice's row is tapped, then the list closed.
        val playbackRow = fragment.binding.ttsBottomMenu.findViewById<View>(R.id.cl_menu)
        waitFor("the bar following the mode") {
            fragment.binding.readingModeIv.isShown && (playbackRow.visibility == View.VISIBLE) == (fragment.viewModel.readingModeState.value == ReadingMode.LISTEN)
        }
        if (playbackRow.visibility == View.GONE) fragment.binding.readingModeIv.performClick()
        waitFor("listening mode") { playbackRow.visibility == View.VISIBLE }
        tap(fragment, R.id.ll_voice)
        val window = shadowOf(app).latestPopupWindow
        val popup = window.contentView
        var row: View? = null
        waitFor("system voice row") { row = popup.findViewById<RecyclerView>(R.id.recycler_voices).children.firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text == local!!.voiceName }; row != null }
        row!!.performClick()
        popup.findViewById<View>(R.id.iv_close).performClick()
        waitFor("voice list closed") { Pages.idleFor(100); !window.isShowing }
        waitFor("voice selected") { runBlocking { tts.getCurrentVoice().first() } == local }
        return fragment to tts
    }

    /** Taps the view [id] of the reader's read-aloud bar (play, speed, voice...; the bar shown first), at a user's pace (its buttons take one tap per 500 ms). */
    fun tap(fragment: VisualReaderFragment, id: Int) {
        Thread.sleep(550)
        ReaderBooks.showMenus(fragment)
        fragment.binding.ttsBottomMenu.findViewById<View>(id).performClick()
        ReaderBooks.waitFor("tap handled") { true }
    }
}
