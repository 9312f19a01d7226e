/*
 * A bottom dialog that lets the reader change EPUB display preferences with paired buttons and
 * shows the current values. Each click changes one setting on the EpubPreferencesEditor taken from
 * the user-preferences view model, then calls commit on that view model. A coroutine collects the
 * view model's editor flow while the fragment is resumed and redraws the labels from each editor
 * it receives. The view model is either passed in or, when it is null, taken from the activity's
 * ReaderViewModel in onViewCreated, before any click handler or the collector reads it. Font
 * family, theme and alignment only cycle forward from both buttons, and the color buttons pick
 * random colors.
 */
package com.solviria.app.reader.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.reader.R
import com.solviria.app.reader.LITERATA
import com.solviria.app.reader.TIMES_NEW_ROMAN
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.page.ReaderViewModel
import app.reader.databinding.SettingDialogTestBinding
import com.solviria.app.core.extensions.throttleClick
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.navigator.preferences.Color as ReadiumColor
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.PreferencesEditor

/**
 * The no-argument form leaves viewModel null, which is what a system-recreated instance gets;
 * onViewCreated fills it in before it is used.
 */
class SettingTestDialog(private var viewModel: UserPreferencesViewModel<*, *>? = null) : DialogFragment() {

    /**
     * activityViewModels shares the host activity's ReaderViewModel instance; here it is only the
     * fallback source of the preferences view model.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()

    /**
     * Position in nextTextAlign's list of the alignment the next click applies. It starts at 0 and
     * is never read back from the editor, so the first click sets START whatever the current
     * alignment is.
     */
    private var alignIndex = 0

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: SettingDialogTestBinding

    private fun nextFontFamily() {

        val fontFamilys = listOf(
            FontFamily.OPEN_DYSLEXIC,
            FontFamily.LITERATA,
            FontFamily.MONOSPACE,
            FontFamily.SERIF,
            FontFamily.SANS_SERIF,
            FontFamily.ACCESSIBLE_DFA,
            FontFamily.CURSIVE,
            FontFamily.FANTASY,
            FontFamily.TIMES_NEW_ROMAN
        )
        // A null family counts as SANS_SERIF (index 4), so the next family is ACCESSIBLE_DFA. A
        // family not in the list gives indexOf -1, so +1 gives 0 and OPEN_DYSLEXIC.
        val fontFamily = fontFamilys.indexOf(getEditor().fontFamily.value?.let { FontFamily(it.name) } ?: FontFamily.SANS_SERIF) + 1
        getEditor().fontFamily.also {
            // Modulo wraps the end of the list: TIMES_NEW_ROMAN is index 8, 8 + 1 = 9 and 9 % 9 =
            // 0 gives OPEN_DYSLEXIC.
            it.set(fontFamilys[fontFamily % fontFamilys.size])
        }
    }

    private fun nextTheme() {
        val themes = listOf(Theme.LIGHT, Theme.DARK, Theme.SEPIA)
        val theme = getEditor().theme.value
        // A null theme counts as LIGHT, so the first click sets DARK; SEPIA at index 2 gives 3 % 3
        // = 0 and goes back to LIGHT.
        val value = themes.indexOf(theme ?: Theme.LIGHT) + 1
        getEditor().theme.also {
            it.set(themes[value % themes.size])
        }
    }

    /**
     * Each channel is drawn separately from 0 to 255 inclusive; Color.rgb sets alpha to 255, so
     * the color is always opaque.
     */
    private fun randomColor() = Color.rgb(
        (0..255).random(Random.Default),
        (0..255).random(Random.Default),
        (0..255).random(Random.Default)
    )

    /**
     * Reads the editor's current value on each call. It requires viewModel to be set and its
     * editor to be an EpubPreferencesEditor: a null value fails the cast, and so does any other
     * editor type.
     */
    private fun getEditor(): EpubPreferencesEditor {
        return viewModel?.editor?.value as EpubPreferencesEditor
    }

    /**
     * Only the three generic families get a localized label; any other family name is shown
     * exactly as stored.
     */
    private fun fontFamilyLabel(fontFamily: String): String {
        return when {
            FontFamily(fontFamily) == FontFamily.SANS_SERIF -> "无衬线"
            FontFamily(fontFamily) == FontFamily.SERIF -> "衬线"
            FontFamily(fontFamily) == FontFamily.MONOSPACE -> "等宽"
            else -> fontFamily
        }

    }

    /**
     * Returns the entry at alignIndex, then moves the index on and wraps after four. Clicks give
     * START, JUSTIFY, LEFT, RIGHT, then START again. CENTER and END are never produced here,
     * although alignLabel handles them.
     */
    private fun nextTextAlign(): TextAlign {
        val textAlignList =
            listOf(TextAlign.START, TextAlign.JUSTIFY, TextAlign.LEFT, TextAlign.RIGHT)
        val align = textAlignList[alignIndex]
        alignIndex = (alignIndex + 1) % textAlignList.size
        return align
    }

    private fun alignLabel(textAlign: TextAlign): String {
        return when (textAlign) {
            // START and LEFT share a label, so two different stored values can show the same text.
            TextAlign.START, TextAlign.LEFT -> "左对齐"
            TextAlign.CENTER -> "居中"
            TextAlign.END, TextAlign.RIGHT -> "右对齐"
            TextAlign.JUSTIFY -> "两端对齐"
            else -> "默认"
        }
    }

    private fun themeLabel(theme: Theme): String {
        return when (theme) {
            Theme.LIGHT -> "亮色"
            Theme.DARK -> "暗色"
            Theme.SEPIA -> "护眼"
            else -> "默认"
        }
    }

    /**
     * Each handler takes the clicked View but ignores it. The "increase" column button sets one
     * column and the "decrease" one sets two. Both alignment views step the same cycle.
     */
    private fun bindClickListeners() {
        binding.ivClose.throttleClick(block = ::onCloseClicked)
        binding.ivIncreaseFontSize.throttleClick(block = ::increaseFontSize)
        binding.ivDecreaseFontSize.throttleClick(block = ::decreaseFontSize)

        binding.ivIncreaseFontFamily.throttleClick(block = ::increaseFontFamily)
        binding.ivDecreaseFontFamily.throttleClick(block = ::decreaseFontFamily)

        binding.ivIncreaseTheme.throttleClick(block = ::increaseTheme)
        binding.ivDecreaseTheme.throttleClick(block = ::decreaseTheme)

        binding.ivIncreaseFontWeight.throttleClick(block = ::increaseFontWeight)
        binding.ivDecreaseFontWeight.throttleClick(block = ::decreaseFontWeight)

        binding.ivIncreaseParagraphIndent.throttleClick(block = ::increaseParagraphIndent)
        binding.ivDecreaseParagraphIndent.throttleClick(block = ::decreaseParagraphIndent)

        binding.ivIncreaseLineHeight.throttleClick(block = ::increaseLineHeight)
        binding.ivDecreaseLineHeight.throttleClick(block = ::decreaseLineHeight)

        binding.ivIncreaseParagraph.throttleClick(block = ::increaseParagraphSpacing)
        binding.ivDecreaseParagraph.throttleClick(block = ::decreaseParagraphSpacing)

        binding.ivIncreaseMargin.throttleClick(block = ::increaseMargin)
        binding.ivDecreaseMargin.throttleClick(block = ::decreaseMargin)

        binding.ivIncreaseWordSpace.throttleClick(block = ::increaseWordSpacing)
        binding.ivDecreaseWrodSpace.throttleClick(block = ::decreaseWordSpacing)

        binding.ivIncreaseLetterSpace.throttleClick(block = ::increaseLetterSpacing)
        binding.ivDecreaseLetterSpace.throttleClick(block = ::decreaseLetterSpacing)

        binding.llAround.throttleClick(block = ::setAroundLayout)
        binding.llUpAndDown.throttleClick(block = ::setUpAndDownLayout)

        binding.ivIncreaseColor.throttleClick(block = ::increaseBackgroundColor)
        binding.ivDecreaseColor.throttleClick(block = ::decreaseBackgroundColor)

        binding.ivIncreaseTextColor.throttleClick(block = ::increaseTextColor)
        binding.ivDecreaseTextColor.throttleClick(block = ::decreaseTextColor)

        binding.ivIncreaseColumnCount.throttleClick(block = ::setOneColumn)
        binding.ivDecreaseColumnCount.throttleClick(block = ::setTwoColumns)

        binding.ivIncreaseTvAlign.throttleClick(block = ::increaseTextAlign)
        binding.ivTvAlign.throttleClick(block = ::cycleTextAlign)
    }

    private fun observeEditor() {
        // lifecycleScope belongs to the fragment, not its view. repeatOnLifecycle cancels the
        // collection when the fragment leaves RESUMED and starts it again on the next resume.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // When viewModel is null the safe call skips collection for that resumed period.
                viewModel?.editor?.collect {
                    updateViews(it)
                }
            }
        }
    }

    /**
     * Only an EpubPreferencesEditor updates the views; null or any other editor type is logged and
     * leaves every label as it was.
     */
    private fun updateViews(preference: PreferencesEditor<*>?) {
        ReaderLogger.debug("SettingDialog2", "receive $preference")
        when (preference) {
            is EpubPreferencesEditor -> {
                // Values are formatted with the default locale, so 1.25 with one decimal shows
                // "1.3" in an English locale and "1,3" where the decimal separator is a comma;
                // font weight uses two decimals.
                binding.tvFontSize.text = String.format(Locale.getDefault(),"%.1f",  preference.fontSize.value)
                binding.tvLineHeight.text = String.format(Locale.getDefault(),"%.1f", preference.lineHeight.value)
                binding.tvParagraphSpacing.text = String.format(Locale.getDefault(),"%.1f", preference.paragraphSpacing.value)
                binding.tvMargin.text = String.format(Locale.getDefault(),"%.1f", preference.pageMargins.value)
                binding.tvWordSpacing.text = String.format(Locale.getDefault(),"%.1f", preference.wordSpacing.value)
                binding.tvLetterSpacing.text = String.format(Locale.getDefault(),"%.1f", preference.letterSpacing.value)
                binding.tvFontWeight.text = String.format(Locale.getDefault(),"%.2f", preference.fontWeight.value)
                binding.tvParagraphIndent.text = String.format(Locale.getDefault(),"%.1f", preference.paragraphIndent.value)
                // A missing background color paints the preview white, while a null alignment,
                // family, theme or text color keeps the previous text or color.
                binding.bgView.setBackgroundColor(preference.backgroundColor.value?.int ?: Color.WHITE)
                preference.textAlign.value?.let { binding.tvTextAlign.text = alignLabel(it) }
                preference.fontFamily.value?.name?.let { binding.tvFontFamily.text = fontFamilyLabel(it) }
                preference.theme.value?.let { binding.tvTheme.text = themeLabel(it) }
                preference.textColor.value?.int?.let { binding.textColorView.setBackgroundColor(it) }
                binding.tvColumnCount.text = preference.columnCount.value.toString()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated first and then bound, and the binding is kept for the click
        // listeners and updateViews.
        val view = inflater.inflate(R.layout.setting_dialog_test, container, false)
        binding = SettingDialogTestBinding.bind(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Window attributes are set in onStart because the dialog and its window exist by then.
        // The height falls back to 500 pixels when the fragment has no context.
        dialog?.window?.apply {

            // 设置对话框的布局样式。
            val params = attributes.apply {
                // 贴近底部
                gravity = Gravity.BOTTOM
                // 宽度充满屏幕
                width = WindowManager.LayoutParams.MATCH_PARENT
                //设置高度
                height = this@SettingTestDialog.context?.resources?.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_350) ?: 500
                //背景变暗程度
                dimAmount = 0.4f
            }


            // 取消对话框的背景
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 设置布局参数
            attributes = params
            //设置窗体动画
            setWindowAnimations(R.style.BottomDialogAnimation)
            // Android applies navigationBarColor only while the window draws system bar
            // backgrounds and translucent navigation is cleared, so these two flags must be set
            // before the color.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            navigationBarColor = ContextCompat.getColor(requireContext(), com.solviria.app.resource.R.color.color_white)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so binding is already set before the listeners and the observer
        // touch it. A dialog the system recreated takes the reader's view model again.
        viewModel = viewModel ?: readerViewModel.getUserPreferencesViewModel()
        bindClickListeners()
        observeEditor()
    }


    private fun onCloseClicked(view: View) {
        dismiss()
    }

    /**
     * Every handler follows the same order: change the editor, then commit. The labels are not
     * touched here; new values reach them only through the editor flow collected in observeEditor.
     */
    private fun increaseFontSize(view: View) {
        ReaderLogger.debug("SettingDialog2", "onIncrease:${getEditor()}")
        // Step size and limits come from the editor's preference, not from this class.
        getEditor().fontSize.increment()
        viewModel?.commit()
    }

    private fun decreaseFontSize(view: View) {
        getEditor().fontSize.decrement()
        viewModel?.commit()
    }

    /**
     * Both font-family buttons move forward through the same list.
     */
    private fun increaseFontFamily(view: View) {
        nextFontFamily()
        viewModel?.commit()
    }

    private fun decreaseFontFamily(view: View) {
        nextFontFamily()
        viewModel?.commit()
    }

    /**
     * Both theme buttons move forward through LIGHT, DARK, SEPIA.
     */
    private fun increaseTheme(view: View) {
        nextTheme()
        viewModel?.commit()
    }

    private fun decreaseTheme(view: View) {
        nextTheme()
        viewModel?.commit()
    }

    /**
     * Font weight is shown with two decimals in updateViews, so small steps stay visible.
     */
    private fun increaseFontWeight(view: View) {
        getEditor().fontWeight.increment()
        viewModel?.commit()
    }

    private fun decreaseFontWeight(view: View) {
        getEditor().fontWeight.decrement()
        viewModel?.commit()
    }

    private fun increaseParagraphIndent(view: View) {
        getEditor().paragraphIndent.increment()
        viewModel?.commit()
    }

    private fun decreaseParagraphIndent(view: View) {
        getEditor().paragraphIndent.decrement()
        viewModel?.commit()
    }

    private fun increaseLineHeight(view: View) {
        getEditor().lineHeight.increment()
        viewModel?.commit()
    }

    private fun decreaseLineHeight(view: View) {
        getEditor().lineHeight.decrement()
        viewModel?.commit()
    }

    private fun increaseParagraphSpacing(view: View) {
        getEditor().paragraphSpacing.increment()
        viewModel?.commit()
    }

    private fun decreaseParagraphSpacing(view: View) {
        getEditor().paragraphSpacing.decrement()
        viewModel?.commit()
    }

    /**
     * pageMargins is the value shown in tvMargin.
     */
    private fun increaseMargin(view: View) {
        getEditor().pageMargins.increment()
        viewModel?.commit()
    }

    private fun decreaseMargin(view: View) {
        getEditor().pageMargins.decrement()
        viewModel?.commit()
    }

    private fun increaseWordSpacing(view: View) {
        getEditor().wordSpacing.increment()
        viewModel?.commit()
    }

    private fun decreaseWordSpacing(view: View) {
        getEditor().wordSpacing.decrement()
        viewModel?.commit()
    }

    private fun increaseLetterSpacing(view: View) {
        getEditor().letterSpacing.increment()
        viewModel?.commit()
    }

    private fun decreaseLetterSpacing(view: View) {
        getEditor().letterSpacing.decrement()
        viewModel?.commit()
    }

    /**
     * "Around" stores false in scroll and "up and down" stores true.
     */
    private fun setAroundLayout(view: View) {
        getEditor().scroll.set(false)
        viewModel?.commit()
    }

    /**
     * The layout rows store a fixed value rather than toggling, so clicking the same row again
     * commits the same value.
     */
    private fun setUpAndDownLayout(view: View) {
        getEditor().scroll.set(true)
        viewModel?.commit()
    }

    /**
     * Each click stores a new random background. The "decrease" button does the same, so there is
     * no way back to an earlier color.
     */
    private fun increaseBackgroundColor(view: View) {
        val randomColor = randomColor()
        getEditor().backgroundColor
            .set(ReadiumColor(randomColor))
        viewModel?.commit()
    }

    private fun decreaseBackgroundColor(view: View) {
        val randomColor = randomColor()
        getEditor().backgroundColor
            .set(ReadiumColor(randomColor))
        viewModel?.commit()
    }

    /**
     * Text color is chosen independently of the background, so the two can end up close or equal.
     */
    private fun increaseTextColor(view: View) {
        val randomColor = randomColor()
        getEditor().textColor
            .set(ReadiumColor(randomColor))
        viewModel?.commit()
    }

    private fun decreaseTextColor(view: View) {
        val randomColor = randomColor()
        getEditor().textColor
            .set(ReadiumColor(randomColor))
        viewModel?.commit()
    }

    /**
     * Sets a fixed count rather than stepping, so repeated clicks commit the same value.
     */
    private fun setOneColumn(view: View) {
        getEditor().columnCount.set(ColumnCount.ONE)
        viewModel?.commit()
    }

    private fun setTwoColumns(view: View) {
        getEditor().columnCount.set(ColumnCount.TWO)
        viewModel?.commit()
    }

    /**
     * Shares alignIndex with cycleTextAlign, so switching between the two buttons continues one
     * sequence rather than starting a new one.
     */
    private fun increaseTextAlign(view: View) {
        val nextTextAlign = nextTextAlign()
        getEditor().textAlign.set(nextTextAlign)
        viewModel?.commit()
    }

    /**
     * Same steps as increaseTextAlign: take the next alignment from nextTextAlign, store it and
     * commit.
     */
    private fun cycleTextAlign(view: View) {
        val nextTextAlign = nextTextAlign()
        getEditor().textAlign.set(nextTextAlign)
        viewModel?.commit()
    }

    companion object
}
