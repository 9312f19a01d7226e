/*
 * Checks the translate entry of the native reader's selection menu without a real touch. The test
 * builds the selection data a selection would produce and calls the fragment's private
 * showSelectionMenu by reflection. It then finds the translate label inside the private popup and
 * clicks its clickable ancestor. A fragment-lifecycle callback catches the translation sheet as it
 * attaches, and the sheet's private scene params are read to check the word, the sentence, the
 * offset and the language.
 */
package com.solviria.app.reader.translation

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.rn.host.page.RNSceneParams
import com.solviria.rn.host.widget.RNTranslateDialog
import android.os.Bundle
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import selection.EnhancedSelectionData
import selection.SelectionData

/**
 * Selected-text translation: "translate" in the native reader's selection menu opens the translation
 * sheet (RN scene translation.modal) with the selected word, its sentence and the word's place in it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh") // the app in Chinese, the book (EPUB) in English: the menu offers translation
class SelectionTranslateTest {

    /**
     * Depth-first search for the first TextView whose text equals text exactly; returns null if
     * there is none.
     */
    private fun View.findText(text: String): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findText(text) } }

    /**
     * Walks up from the runtime class through its superclasses and reads the first declared field
     * with that name, private or not; throws if no class declares it.
     */
    private fun Any.field(name: String): Any? = generateSequence<Class<*>>(javaClass) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }.first { it.name == name }.apply { isAccessible = true }.get(this)

    @Test
    fun translateInTheSelectionMenuOpensTheSheetForTheSelectedWord() {
        val fragment = ReaderBooks.open(ReaderBooks.epub()) as NativeReaderFragment
        val vm = fragment.viewModel
        val publication = vm.getRepositoryInfo().publication
        // Together, before, highlight and after give the line "Text of chapter 1." with the word
        // in the middle.
        val text = Locator.Text(before = "Chapter 1\nText of ", highlight = "chapter", after = " 1.")
        val locator = publication.locatorFromLink(publication.readingOrder[0])!!.copy(text = text)
        // Offsets 8 to 15 cover the 7 characters of "chapter".
        val cfi = "epubcfi(/6/2!/4/4,/1:8,/1:15)"
        val parsed = CFIUtil.parse(cfi)!!
        // The two empty rects mean the menu is not placed by real selection bounds; what matters
        // here is the text, the CFI and the locator.
        val data = SelectionOperateData(
            renderView = fragment.requireView(),
            selectionData = EnhancedSelectionData(SelectionData(android.graphics.RectF(), android.graphics.RectF(), false, text, ""), cfi, parsed, locator),
            groupedRelations = vm.getSelectionCfiRelations(parsed, locator),
            hasTtsService = false,
            shouldShowAskAi = false,
        )
        // showSelectionMenu is private, so it is invoked by reflection with the built data.
        NativeReaderFragment::class.java.getDeclaredMethod("showSelectionMenu", SelectionOperateData::class.java)
            .apply { isAccessible = true }.invoke(fragment, data)
        // Reaches the popup through the fragment's private controller and its menu field.
        val popup = fragment.field("selectionMenuController")!!.field("selectionMenu")!!
        val menu = (popup.field("popupWindow") as android.widget.PopupWindow).contentView
        var button = menu.findText(fragment.getString(com.solviria.app.resource.R.string.str_menu_translate))!!
        // The label text may carry no click listener itself, so the loop climbs parents until it
        // reaches the view that does.
        while (!button.hasOnClickListeners()) button = button.parent as View
        val sheets = mutableListOf<RNTranslateDialog>()
        // Registered before the click so the sheet is caught as it attaches; false limits this to
        // the activity's own fragment manager, not child managers.
        fragment.requireActivity().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) { if (f is RNTranslateDialog) sheets += f }
        }, false)
        button.performClick()
        // The sheet's content is a React Native surface, whose native libraries don't load on the JVM:
        // that failure may end the wait once the sheet is attached.
        runCatching { ReaderBooks.waitFor("translation sheet") { sheets.isNotEmpty() } }
        // Exactly one sheet must have been attached by the click.
        val sheet = sheets.single()
        assertEquals("translate_bottom_sheet_dialog", sheet.tag)
        // The scene is read from the sheet's private field, because the React Native content never
        // renders on the JVM.
        val scene = sheet.field("scene") as RNSceneParams
        assertEquals("translation.modal", scene.scene)
        val params = scene.params as Bundle
        assertEquals("chapter", params.getString("selectionText"))
        assertEquals("Text of chapter 1.", params.getString("noteSentence"))
        // "chapter" starts at index 8 of that sentence, after "Text of ".
        assertEquals(8, params.getInt("wordStartIndex", -1))
        // The content language is the book's own, English, while the app runs in Chinese.
        assertEquals("en", params.getString("contentLanguageCode"))
    }
}
