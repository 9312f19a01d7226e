package com.solviria.app.reader.widget

import android.graphics.Color
import android.view.View
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.card.MaterialCardView
import app.model.ReaderTheme
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.page.Pages
import com.solviria.app.page.config.NightModeActivity
import com.solviria.app.reader.R
import com.solviria.app.reader.page.BaseReaderFragment
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.page.note.NoteOnSelectionTest
import com.solviria.app.reader.widget.note.NoteListActivity
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The native reader's settings panel: a picked background colour is saved as the day colour mode and painted on the pages.
 * The reader takes the app's own dark mode (Settings' dark mode page), as the phone's when the app follows it.
 */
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

    /** The back row of each of the panel's pages (gestures, font colour, custom colour, more settings) takes it back to its main page. */
    @Test
    fun eachPagesBackRowReturnsToTheMainPage() {
        val fragment = ReaderBooks.open(ReaderBooks.txt(13)) as NativeReaderFragment
        ReaderBooks.settingsPanel(fragment)
        val sheet = fragment.childFragmentManager.findFragmentByTag("setting_native") as DialogFragment
        for (entry in listOf(R.id.ll_gesture_set, R.id.ll_font_set, R.id.color_custom, R.id.ll_more_settings)) {
            sheet.childFragmentManager.fragments.single { it is SettingsMainFragment }.requireView().findViewById<View>(entry).performClick()
            var page: View? = null
            ReaderBooks.waitFor("page of $entry") { page = sheet.childFragmentManager.fragments.firstOrNull { it !is SettingsMainFragment }?.view; page != null }
            page!!.findViewById<View>(R.id.ll_back).performClick()
            ReaderBooks.waitFor("main page again") { sheet.childFragmentManager.fragments.singleOrNull() is SettingsMainFragment && sheet.childFragmentManager.fragments.single().view != null }
        }
    }

    /** After the phone turned with the panel open, a colour picked on it is still painted. */
    @Test
    fun aColourPickedAfterThePhoneTurnedIsPainted() {
        val reader = ReaderBooks.start(ReaderBooks.importBook(ReaderBooks.txt(14)))
        ReaderBooks.settingsPanel(ReaderBooks.fragmentOf(reader.get()) as NativeReaderFragment)
        reader.recreate()
        val again = ReaderBooks.fragmentOf(reader.get()) as NativeReaderFragment
        var panel: View? = null
        ReaderBooks.waitFor("the panel again") {
            panel = (again.childFragmentManager.findFragmentByTag("setting_native") as? DialogFragment)?.takeUnless { it.isRemoving }
                ?.childFragmentManager?.fragments?.firstOrNull { it is SettingsMainFragment }?.view
            panel != null
        }
        panel!!.findViewById<View>(R.id.color_yellow).performClick()
        val colour = ResourcesCompat.getColor(again.resources, ReaderTheme.Yellow.colorRes, null)
        ReaderBooks.waitFor("painted") { ReaderStyleConfig.bgColor == colour }
    }

    /** A font colour applied on the panel's font colour page (its default-colour switch off) is listed under recent colours when the page opens again. */
    @Test
    fun appliedFontColourIsListedAmongRecentColoursWhenThePageOpensAgain() {
        val fragment = ReaderBooks.open(ReaderBooks.txt(12)) as NativeReaderFragment
        val page = fontColourPage(fragment)
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_recent_label).visibility)
        page.findViewById<View>(R.id.switch_auto).performClick()
        page.findViewById<View>(R.id.btn_apply_color).performClick()
        ReaderBooks.waitFor("saved") { runBlocking { ReaderPreference.getRecentFontColors() }.size == 1 }
        (fragment.childFragmentManager.findFragmentByTag("setting_native") as DialogFragment).dismiss()
        ReaderBooks.waitFor("sheet closed") { fragment.childFragmentManager.findFragmentByTag("setting_native") == null }
        val again = fontColourPage(fragment)
        ReaderBooks.waitFor("recent colours shown") { again.findViewById<View>(R.id.tv_recent_label).visibility == View.VISIBLE }
    }

    /** The settings panel's font colour page, opened from its font row. */
    private fun fontColourPage(fragment: NativeReaderFragment): View {
        ReaderBooks.settingsPanel(fragment).findViewById<View>(R.id.ll_font_set).performClick()
        var page: View? = null
        ReaderBooks.waitFor("font colour page") {
            page = (fragment.childFragmentManager.findFragmentByTag("setting_native") as? DialogFragment)
                ?.childFragmentManager?.fragments?.firstOrNull { it is FontColorFragment }?.view
            page != null
        }
        return page!!
    }

    @After
    fun followTheSystemAgain() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /** Settings' dark mode page, tapped as a user does: follow system ([dark] null), or follow system off and dark mode open or close. */
    private fun chooseDarkMode(dark: Boolean?) {
        val page = Pages.open<NightModeActivity>(NightModeActivity.getPageInfo())
        val follow = page.findViewById<Switch>(com.solviria.app.R.id.switchview_follow_system)
        if (follow.isChecked != (dark == null)) { follow.performClick(); Pages.idleFor(600) }
        dark?.let { page.findViewById<RadioButton>(if (it) com.solviria.app.R.id.rb_setting_night else com.solviria.app.R.id.rb_setting_light).performClick() }
        Pages.idle()
    }

    /** [fragment]'s page, once its chapter is laid out, is drawn dark. */
    private fun pageIsDark(fragment: BaseReaderFragment) = Color.luminance(Pages.mostDrawn(ReaderBooks.shown(fragment).readView!!)) < 0.2f

    /** The reader in front (a new one when AppCompat recreated it for a changed night mode). */
    private fun shownReader() = ReaderBooks.fragmentOf(ActivityTracker.findActivity { it is ReaderActivity && !it.isDestroyed } as ReaderActivity) as VisualReaderFragment

    /**
     * Dark mode chosen in the app on a light phone: a book last read by day opens with a dark page and dark bars, stays
     * dark when the reader comes back from another screen, and comes back light once dark mode is closed meanwhile.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun thePageFollowsTheAppsDarkMode() {
        Pages.awaitInit()
        chooseDarkMode(false)
        val book = ReaderBooks.importBook(ReaderBooks.txt(3))
        ReaderBooks.start(book).also { assertFalse(pageIsDark(ReaderBooks.fragmentOf(it.get()))) }.pause().stop().destroy()
        chooseDarkMode(true)
        val reader = ReaderBooks.start(book)
        val fragment = ReaderBooks.fragmentOf(reader.get())
        assertTrue(pageIsDark(fragment))
        ReaderBooks.showMenus(fragment)
        assertTrue(Color.luminance(Pages.mostDrawn(fragment.binding.topContainer)) < 0.2f)
        // Another screen opened over the reader and closed.
        reader.pause().resume()
        Pages.idle()
        assertTrue(shownReader().isNightMode() && pageIsDark(shownReader()))
        reader.pause()
        chooseDarkMode(false)
        reader.resume()
        ReaderBooks.waitFor("a light page") { !pageIsDark(shownReader()) }
    }

    /**
     * The notes list, opened from the reader's more menu, is drawn dark; its selected tab's words and count, its more menu's
     * words and its export-all sheet's words read at least 3:1 on what is drawn behind them.
     */
    private fun notesListIsDark(fragment: VisualReaderFragment): Boolean {
        ReaderBooks.moreMenuEntry(fragment, R.id.menu_notes)
        val reader = shadowOf(fragment.requireActivity())
        ReaderBooks.waitFor("the notes list") { reader.peekNextStartedActivity() != null }
        val list = Robolectric.buildActivity(NoteListActivity::class.java, reader.nextStartedActivity).setup()
        for (word in listOf(R.id.noteTabTv, R.id.noteCountTv).map { list.get().findViewById<TextView>(it) }) Pages.assertReadable(word, Pages.mostDrawn(word))
        list.get().findViewById<View>(R.id.topMoreIv).performClick()
        ReaderBooks.waitFor("more menu") { shadowOf(ReaderBooks.app).latestPopupWindow?.contentView?.findViewById<View>(R.id.menuExportAllLayout) != null }
        val menu = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        fun wordsRead(v: View) = Pages.views(v).filterIsInstance<TextView>().forEach { Pages.assertReadable(it, Pages.mostDrawn(it)) }
        wordsRead(menu)
        menu.findViewById<View>(R.id.menuExportAllLayout).performClick()
        ReaderBooks.waitFor("export sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.exportTxtLayout)?.isLaidOut == true }
        wordsRead(ShadowDialog.getLatestDialog().window!!.decorView)
        ShadowDialog.getLatestDialog().dismiss()
        return (Color.luminance(Pages.mostDrawn(list.get().window.decorView)) < 0.2f).also { list.pause().stop().destroy() }
    }

    /**
     * A dark phone, the app following it: an EPUB's page and the notes list opened from the reader are dark; dark mode
     * closed meanwhile, the reader comes back light, and so does its notes list.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "night", shadows = [NoteOnSelectionTest.NoMagnifier::class])
    fun onADarkPhoneTheReaderAndItsNotesFollowTheAppsDarkMode() {
        ReaderBooks.signInAsGuest()
        chooseDarkMode(null)
        val reader = ReaderBooks.start(ReaderBooks.importBook(ReaderBooks.epub(3)))
        val fragment = ReaderBooks.fragmentOf(reader.get()) as VisualReaderFragment
        assertTrue(pageIsDark(fragment))
        ReaderBooks.longPressAndPick(ReaderBooks.shown(fragment), "Text of", com.solviria.app.resource.R.string.str_highlight) // a highlight to export
        assertTrue(notesListIsDark(fragment))
        reader.pause()
        chooseDarkMode(false)
        reader.resume()
        ReaderBooks.waitFor("a light page") { !pageIsDark(shownReader()) }
        assertFalse(notesListIsDark(shownReader()))
    }
}
