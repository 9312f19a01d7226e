package com.solviria.app.reader.tts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.page.uistate.TtsHighlightColor
import com.solviria.app.reader.page.uistate.TtsParagraphStyle
import com.solviria.app.reader.widget.FontSliderView
import com.solviria.app.reader.widget.TtsDisplaySettingsActivity
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * A speed set in the bar's speed panel (its ruler, committed through the local editor) reaches the playing system engine; the
 * panel's display-settings card opens the read-aloud display screen on the reader's settings, and what is saved there comes back.
 */
@RunWith(RobolectricTestRunner::class)
class TtsSpeedTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun speedSetOnTheBarsSpeedPanelReachesThePlayingEngine() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(5))
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.holdCurrentUtterance()

        // The bar shows the speed in use, and follows the change below.
        val barSpeed = fragment.binding.ttsBottomMenu.findViewById<TextView>(R.id.tv_speed)
        assertEquals("1.0x", barSpeed.text.toString())
        assertEquals(View.VISIBLE, barSpeed.visibility)
        SystemTts.tap(fragment, R.id.ll_speed)
        val panel = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        // The speed ruler set to 1.5 the way an accessibility service sets it.
        panel.findViewById<View>(R.id.scale_rule_view).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 1.5f) })

        val navigator = tts.mediaService.session.value!!.navigator as TtsNavigator<*, *, *, *>
        SystemTts.waitFor("speed applied") { (navigator.settings.value as AndroidTtsSettings).speed == 1.5 && barSpeed.text.contains("1.5") }
        assertEquals(1.5, tts.createPreferencesViewModel().preferencesFlow.value.speed)
        assertTrue(panel.findViewById<TextView>(R.id.tv_speed).text.contains("1.5"))

        // The display-settings card starts the display screen for the reader's result; its glow slider takes the presets' steps of 5,
        // and a step saved there reaches the reader, whose next screen opens on it.
        val (intent, controller) = openDisplaySettings(fragment)
        val screen = controller.get()
        // All six colours and the three paragraph styles lie within the window (the styles once the settings are scrolled to them);
        // coral red and the dashed underline, tapped there, reach the reader with the save below.
        fun RecyclerView.rowsShown(n: Int) = childCount == n && (0 until n).all { getChildAt(it).let { row -> Rect().let { r -> row.getGlobalVisibleRect(r) && r.width() == row.width && r.height() == row.height } } }
        val colors = screen.findViewById<RecyclerView>(R.id.rv_highlight_colors)
        assertTrue(colors.rowsShown(6))
        Pages.tap(colors.getChildAt(TtsHighlightColor.CORAL_RED.ordinal))
        screen.findViewById<View>(R.id.scroll_settings).scrollTo(0, 10_000)
        Pages.idleFor(100)
        val styles = screen.findViewById<RecyclerView>(R.id.rv_paragraph_styles)
        assertTrue(styles.rowsShown(3))
        Pages.tap(styles.getChildAt(TtsParagraphStyle.DASHED_UNDERLINE.ordinal))
        Pages.idleFor(100)
        val glow = screen.findViewById<FontSliderView>(R.id.seek_glow_intensity)
        assertEquals(fragment.viewModel.ttsDisplaySettingsFlow.value.glowIntensity, glow.getCurrentValue())
        glow.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(45, glow.getCurrentValue())
        save(fragment, intent, controller)
        assertEquals(45, fragment.viewModel.ttsDisplaySettingsFlow.value.glowIntensity)
        assertEquals(TtsHighlightColor.CORAL_RED, fragment.viewModel.ttsDisplaySettingsFlow.value.highlightColor)
        assertEquals(TtsParagraphStyle.DASHED_UNDERLINE, fragment.viewModel.ttsDisplaySettingsFlow.value.paragraphStyle)
        SystemTts.tap(fragment, R.id.ll_speed)
        assertEquals(45, openDisplaySettings(fragment).second.get().findViewById<FontSliderView>(R.id.seek_glow_intensity).getCurrentValue())
    }

    /**
     * Read aloud from the first page, the page shown follows the spoken sentence past the page's end and marks it in the display
     * settings' colour; a colour saved on the display screen recolours the mark. Turned away while it speaks, the page stays there and
     * the position toast shows where it speaks; a tap on the toast brings the spoken sentence's page back.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePageFollowsTheSpokenSentenceMarkedInTheSettingsColour() {
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.txt(5))
        val page = ReaderBooks.shown(fragment).readView!!
        SystemTts.tap(fragment, R.id.iv_play_pause)
        val reader = SystemTts.holdCurrentUtterance()
        // The spoken sentence's characters on the page shown, and the colour drawn at its first one.
        fun marked() = page.curVisiblePage.lines.flatMap { it.columns }.filterIsInstance<TextColumn>().filter { it.isTtsUtterance }
        fun markColour(): Int {
            val view = page.curPage.contentTextView
            val line = view.textPage.lines.first { it.columns.contains(marked().first()) }
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            return shot.getPixel(marked().first().start.toInt() + 1, line.lineTop.toInt() + 1)
        }
        fun spokenShown() = marked().joinToString("") { it.charData } == SystemTts.spoken().last().replace("\n", "")
        // A chapter's first utterance joins its title and is marked to its last character; then the sentence after it.
        SystemTts.waitFor("an utterance held") { SystemTts.held != null }
        SystemTts.waitFor("the first sentence marked") { Pages.idleFor(100); spokenShown() }
        fun nextSentence() {
            val spoken = SystemTts.spoken().size
            reader.onDone(SystemTts.held!!)
            SystemTts.waitFor("the spoken sentence marked on the page shown") { Pages.idleFor(100); SystemTts.spoken().size > spoken && spokenShown() }
        }
        // Sentence after sentence until one past the first page, then the one after it: each is marked on the page shown.
        while (ReadBook.durChapterIndex == 0 && ReadBook.durPageIndex == 0) nextSentence()
        nextSentence()
        assertTrue(Integer.toHexString(markColour()), near(color(R.color.reader_tts_display_brand_blue_range), markColour()))

        // Emerald green picked in the display screen's colour list (its row brought into the list's view) and saved.
        SystemTts.tap(fragment, R.id.ll_speed)
        val (intent, controller) = openDisplaySettings(fragment)
        val colours = controller.get().findViewById<RecyclerView>(R.id.rv_highlight_colors)
        colours.scrollToPosition(TtsHighlightColor.EMERALD_GREEN.ordinal)
        val emerald = fragment.getString(com.solviria.app.resource.R.string.tts_display_settings_color_emerald_green)
        SystemTts.waitFor("the emerald row") { Pages.idleFor(50); colours.children.any { it.contentDescription == emerald } }
        colours.children.first { it.contentDescription == emerald }.performClick()
        save(fragment, intent, controller)
        SystemTts.waitFor("the mark in emerald") { Pages.idleFor(50); near(color(R.color.reader_tts_display_emerald_green_range), markColour()) }

        // The page turned back by a tap at its left edge: the following stops, and the next sentence leaves the page where it is.
        // (A second after the display screen closed: the reader takes scrolls within 800 ms of its resume for its layout's.)
        Pages.idleFor(1_000)
        val wrapper = page.parent as View
        if (fragment.binding.topContainer.isShown) ReaderBooks.touch(wrapper, page.width / 2f, page.height / 2f)
        val spokenPage = ReaderBooks.pageText()
        ReaderBooks.touch(wrapper, 20f, page.height / 2f)
        val toast = fragment.binding.progressionToast
        SystemTts.waitFor("the position toast") { Pages.idleFor(100); toast.isShown }
        // It stands on its day background (the reader is in day mode), which marks it as something to tap.
        assertEquals(R.drawable.bg_reader_progression_toast_day, shadowOf(toast.background).createdFromResId)
        assertNotEquals(spokenPage, ReaderBooks.pageText())
        val away = ReaderBooks.pageText()
        val said = SystemTts.spoken().size
        reader.onDone(SystemTts.held!!)
        SystemTts.waitFor("the next sentence") { Pages.idleFor(100); SystemTts.spoken().size > said }
        Pages.idleFor(500)
        assertEquals(away, ReaderBooks.pageText())
        assertTrue(toast.isShown)
        assertTrue(toast.children.filterIsInstance<TextView>().any { it.text.contains(fragment.viewModel.ttsViewModel!!.utteranceHighlight.value!!.title!!) })

        // A tap on the toast: the spoken sentence's page again, marked, and the toast gone.
        Pages.tap(toast)
        SystemTts.waitFor("the spoken sentence's page") { Pages.idleFor(100); spokenShown() && !toast.isShown }
    }

    private fun color(id: Int) = ContextCompat.getColor(ReaderBooks.app, id)

    /** The colours agree in each channel but for rounding (the translucent mark is stored premultiplied: steps of 5 at alpha 0x33). */
    private fun near(a: Int, b: Int) = (0..24 step 8).all { Math.abs((a shr it and 0xFF) - (b shr it and 0xFF)) <= 5 }

    /** The open speed panel's display-settings card, tapped by its word: the display screen the reader starts for its result. */
    private fun openDisplaySettings(fragment: VisualReaderFragment): Pair<Intent, ActivityController<TtsDisplaySettingsActivity>> {
        val reader = fragment.requireActivity()
        Pages.idleFor(300) // the panel slid up
        val panelNow = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        panelNow.findViewById<View>(R.id.scroll_content).scrollTo(0, 10_000) // scrolled to its end, where the card stands
        Pages.tap(Pages.label(panelNow, reader.getString(com.solviria.app.resource.R.string.tts_display_settings)))
        var started: Intent? = null // (the app's list of started activities holds the reader's own start too)
        SystemTts.waitFor("display settings started") { started = shadowOf(reader).nextStartedActivityForResult?.intent?.takeIf { it.component?.className == TtsDisplaySettingsActivity::class.java.name } ?: started; started != null }
        // The screen's preview redraws on every frame, so frames come only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        return started!! to Robolectric.buildActivity(TtsDisplaySettingsActivity::class.java, started).setup().also { Pages.idleFor(100) }
    }

    /** The screen's save, tapped by its word; its result handed to the reader. */
    private fun save(fragment: VisualReaderFragment, intent: Intent, controller: ActivityController<TtsDisplaySettingsActivity>) {
        val screen = controller.get()
        Pages.tap(Pages.label(screen.window.decorView, screen.getString(com.solviria.app.resource.R.string.tts_display_settings_save)))
        SystemTts.waitFor("display settings saved") { Pages.idleFor(50); screen.isFinishing }
        shadowOf(fragment.requireActivity()).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        controller.pause().stop().destroy()
        ShadowChoreographer.setPaused(false)
    }
}
