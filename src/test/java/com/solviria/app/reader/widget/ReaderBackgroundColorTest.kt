package com.solviria.app.reader.widget

import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.card.MaterialCardView
import app.model.ReaderTheme
import com.solviria.app.reader.R
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native reader's settings panel: a picked background colour is saved as the day colour mode and painted on the pages. */
@RunWith(RobolectricTestRunner::class)
class ReaderBackgroundColorTest {

    @Test
    fun pickedBackgroundColourIsSavedAndPainted() {
        val fragment = ReaderBooks.open(ReaderBooks.txt(11)) as NativeReaderFragment
        assertEquals(ReaderTheme.Light, runBlocking { ReaderPreference.getColorMode() })
        val panel = ReaderBooks.settingsPanel(fragment)
        // The swatches can be told apart.
        val swatches = listOf(R.id.color_yellow, R.id.color_green, R.id.color_blue).map { panel.findViewById<MaterialCardView>(it).cardBackgroundColor.defaultColor }
        assertEquals(swatches.toString(), 3, swatches.toSet().size)
        panel.findViewById<View>(R.id.color_yellow).performClick()
        val colour = ResourcesCompat.getColor(fragment.resources, ReaderTheme.Yellow.colorRes, null)
        ReaderBooks.waitFor("painted") { ReaderStyleConfig.bgColor == colour }
        ReaderBooks.waitFor("saved") { runBlocking { ReaderPreference.getColorMode() } == ReaderTheme.Yellow }
    }
}
