package com.solviria.app.reader.preference

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.widget.FontSliderView
import com.solviria.app.reader.widget.SettingDialog
import com.solviria.app.reader.widget.SettingTestDialog
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.roundToInt

/**
 * The native reader's font size: a step on the settings panel's font slider goes to the engine
 * (ReaderStyleConfig.textSize) and is saved; the next open of a book reads it back into the engine.
 * Each time the panel opens, the slider shows the size in use.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderFontSizeTest {

    private fun View.findSlider(): FontSliderView? = this as? FontSliderView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findSlider() } }

    /** The settings panel's font slider, opened as the reader opens it, once its thumb shows [value]. */
    private fun sliderShowing(fragment: NativeReaderFragment, value: () -> Int): FontSliderView {
        fragment.showSettingDialog()
        ReaderBooks.waitFor("settings panel") { fragment.childFragmentManager.findFragmentByTag("setting_native") != null }
        val dialog = fragment.childFragmentManager.findFragmentByTag("setting_native") as DialogFragment
        var slider: FontSliderView? = null
        ReaderBooks.waitFor("font slider") { slider = dialog.dialog?.window?.decorView?.findSlider(); slider != null }
        ReaderBooks.waitFor("the slider at ${value()}") { slider!!.getCurrentValue() == value() }
        return slider!!
    }

    @Test
    fun changedFontSizeIsSavedAndAppliedWhenTheBookOpensAgain() {
        val bookId = ReaderBooks.importBook(ReaderBooks.epub())
        val first = ReaderBooks.start(bookId)
        // On first use the slider shows the size in use (its 24..100 stand for scales 0.8..3.84, size / 16).
        val slider = sliderShowing(ReaderBooks.fragmentOf(first.get()) as NativeReaderFragment) { ((ReaderStyleConfig.textSize / 16.0 - 0.8) / 4 * 100 + 24).roundToInt() }
        val before = ReaderStyleConfig.textSize
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val picked = slider.getCurrentValue()
        var saved: Double? = null
        ReaderBooks.waitFor("font size saved") { saved = runBlocking { ReaderPreference.getFontSizeFlow().first() }; saved != null }
        val size = (saved!! * 16).roundToInt()
        assertNotEquals("the step changed the size", before, size)
        assertEquals("applied at once", size, ReaderStyleConfig.textSize)
        first.get().finish()
        first.pause().stop().destroy()

        ReaderStyleConfig.textSize = before // a new process starts with the engine's default
        val reopened = ReaderBooks.fragmentOf(ReaderBooks.start(bookId).get()) as? NativeReaderFragment
        assertNotNull(reopened)
        assertEquals("read back at open", size, ReaderStyleConfig.textSize)
        val again = sliderShowing(reopened!!) { picked }

        // Dragged to its left end, the slider gives the smallest size its range maps to (scale 0.8).
        val down = android.os.SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to again.width / 2f, MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f)) {
            MotionEvent.obtain(down, down + 50, action, x, again.height / 2f, 0).also { again.dispatchTouchEvent(it) }.recycle()
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("the smallest size at the left end", (0.8 * 16).roundToInt(), ReaderStyleConfig.textSize)
    }

    /** The preference test sheet and the settings sheet survive their recreation by the system (the phone turned): they are back, and their close and light mode close them. */
    @Test
    fun aRecreatedSettingTestSheetIsBack() {
        val reader = ReaderBooks.start(ReaderBooks.importBook(ReaderBooks.epub()))
        val fragment = ReaderBooks.fragmentOf(reader.get())
        SettingTestDialog(fragment.viewModel.getUserPreferencesViewModel()).show(fragment.childFragmentManager, "setting_test")
        SettingDialog(fragment.viewModel.getUserPreferencesViewModel()).setColorModeAction {}.show(fragment.childFragmentManager, "setting")
        ReaderBooks.waitFor("the sheet") { fragment.childFragmentManager.findFragmentByTag("setting_test")?.view != null }
        reader.recreate()
        val again = ReaderBooks.fragmentOf(reader.get())
        var sheet: View? = null
        ReaderBooks.waitFor("the sheet again") { sheet = again.childFragmentManager.findFragmentByTag("setting_test")?.view; sheet != null }
        sheet!!.findViewById<View>(com.solviria.app.reader.R.id.ivClose).performClick()
        ReaderBooks.waitFor("the sheet closed") { again.childFragmentManager.findFragmentByTag("setting_test") == null }
        again.childFragmentManager.findFragmentByTag("setting")!!.requireView().findViewById<View>(com.solviria.app.reader.R.id.ll_light_mode).performClick()
        ReaderBooks.waitFor("the settings sheet closed") { again.childFragmentManager.findFragmentByTag("setting") == null }
    }
}
