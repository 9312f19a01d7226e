/*
 * Turns five slider positions into reader spacing settings and moves the sliders back to match the
 * reader's preferences. Each SeekBar is paired with a SpacingScale that converts its whole-number
 * progress to a decimal value for the label. When the user releases a slider, that value goes
 * through the matching delayed helper to an apply method. The apply method calls a native-reader
 * callback in that engine's units when one is set. Otherwise it changes the EPUB preferences
 * editor and commits it. updateUiFromPreferences works in the other direction and does nothing
 * until onCreateView has set binding.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.log.ReaderLogger
import app.reader.databinding.SpacingSettingBinding
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.UserPreferencesViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.navigator.preferences.PreferencesEditor
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Settings panel for line, paragraph, character and word spacing and page margins. Each slider
 * applies its value to the reader's preferences editor 500 ms after the user lets go (see the
 * apply...AfterDelay helpers); reset clears all five back to the book's defaults.
 */
class SpacingSettingFragment : Fragment() {

    /** Linear mapping between a slider position 0..[maxProgress] and a value [min]..[max]. */
    class SpacingScale(val min: Double, val max: Double, val maxProgress: Int) {
        /**
         * Progress is clamped first, so positions out of range map to min or max. Example for line
         * spacing (1.0..2.0, 10 steps): progress 3 gives 1.0 + 1.0 * 3 / 10 = 1.3.
         */
        fun progressToValue(progress: Int): Double =
            min + (max - min) * progress.coerceIn(0, maxProgress) / maxProgress

        /**
         * Clamps the value into range and rounds to the nearest step. Example for margins (0..4,
         * 400 steps): 1.237 gives 1.237 / 4 * 400 = 123.7, which rounds to 124 and reads back as
         * 1.24.
         */
        fun valueToProgress(value: Double): Int =
            ((value.coerceIn(min, max) - min) / (max - min) * maxProgress).roundToInt()

        /**
         * Always shows two decimals with a dot, whatever the device locale, so 1.3 appears as
         * 1.30.
         */
        fun format(value: Double): String = String.format(Locale.US, "%.2f", value)
    }

    /**
     * Each step is range / maxProgress: 0.1 for line and paragraph spacing, and 0.01 for character
     * spacing, word spacing and margins.
     */
    val lineSpacingSetting = SpacingScale(1.0, 2.0, 10)
    val paragraphSpacingSetting = SpacingScale(0.0, 2.0, 20)
    val characterSpacingSetting = SpacingScale(0.0, 1.0, 100)
    val wordSpacingSetting = SpacingScale(0.0, 1.0, 100)
    val marginSetting = SpacingScale(0.0, 4.0, 400)

    /**
     * Scoped to the activity, so this fragment reads the same preferences view model as the rest
     * of the reader.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()
    private lateinit var binding: SpacingSettingBinding
    /**
     * Null until setOnBackClickListener is called; while it is null, back pops the parent fragment
     * manager's stack.
     */
    private var onBackClick: (() -> Unit)? = null

    /**
     * Native reader: it has no EPUB editor, so the sliders go to these in the engine's units:
     * line spacing in the stored unit (multiplier * 10 / 1.25, as the main panel), paragraph
     * spacing in dp (em of the 16 dp base text), letter spacing in em, side margins in dp (times
     * the 20 dp page gutter).
     */
    var onNativeLineSpacingChanged: ((Int) -> Unit)? = null
    var onNativeParagraphSpacingChanged: ((Int) -> Unit)? = null
    var onNativeLetterSpacingChanged: ((Float) -> Unit)? = null
    var onNativePageMarginChanged: ((Int) -> Unit)? = null

    /**
     * Returns this so the call can be chained after newInstance().
     */
    fun setOnBackClickListener(listener: () -> Unit): SpacingSettingFragment {
        onBackClick = listener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_spacing_setting, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // invoke() yields null only when no listener is set, so the elvis reaches popBackStack
        // only in that case.
        binding.llBack.setOnClickListener { onBackClick?.invoke() ?: parentFragmentManager.popBackStack() }
        binding.ivReset.setOnClickListener { resetAll() }
        bindSlider(binding.sbLineSpacing, lineSpacingSetting, binding.tvLineSpacingValue) { applyLineSpacingAfterDelay(this, it) }
        bindSlider(binding.sbParagraphSpacing, paragraphSpacingSetting, binding.tvParagraphSpacingValue) { applyParagraphSpacingAfterDelay(this, it) }
        bindSlider(binding.sbCharacterSpacing, characterSpacingSetting, binding.tvCharacterSpacingValue) { applyCharacterSpacingAfterDelay(this, it) }
        bindSlider(binding.sbWordSpacing, wordSpacingSetting, binding.tvWordSpacingValue) { applyWordSpacingAfterDelay(this, it) }
        bindSlider(binding.sbMargin, marginSetting, binding.tvMarginValue) { applyMarginAfterDelay(this, it) }
        // Collection stops in onStop, restarts in onStart and ends when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { observeSpacingSettings() }
        }
    }

    private fun bindSlider(
        seekBar: SeekBar,
        scale: SpacingScale,
        label: TextView,
        apply: suspend (Int) -> Unit
    ) {
        // The range is set first so that later progress values, including those from setSlider,
        // use this scale's steps.
        seekBar.max = scale.maxProgress
        // Each bindSlider call captures its own variable, so releasing one slider never cancels
        // another slider's pending apply.
        var sliderJob: Job? = null
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so the progress changes made by setSlider also refresh the
                // label; nothing is applied here.
                label.text = scale.format(scale.progressToValue(progress))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // A newer release of this slider replaces its pending apply, so only its last value is written.
                sliderJob?.cancel()
                // Progress is read at release. The job runs in the view's lifecycle scope, so a
                // pending apply is dropped if the view is destroyed first.
                sliderJob = viewLifecycleOwner.lifecycleScope.launch { apply(seekBar.progress) }
            }
        })
    }

    /**
     * Any exception from the lookup becomes null, so callers handle it like a reader with no
     * preferences.
     */
    fun getPreferencesViewModelOf(): UserPreferencesViewModel<*, *>? =
        runCatching { readerViewModel.getUserPreferencesViewModel() }.getOrNull()

    /**
     * Null both when there is no preferences view model and when its editor is not the EPUB one.
     */
    private fun epubEditor(): EpubPreferencesEditor? =
        getPreferencesViewModelOf()?.editor?.value as? EpubPreferencesEditor

    /**
     * The block changes the editor and the commit follows it, so the five clears in resetAll are
     * written together. Without an EPUB editor it only logs, and nothing is written.
     */
    private fun edit(name: String, block: (EpubPreferencesEditor) -> Unit) {
        val editor = epubEditor()
        if (editor == null) {
            ReaderLogger.debug(TAG, "$name: the current editor has no spacing settings")
            return
        }
        block(editor)
        getPreferencesViewModelOf()?.commit()
    }

    /**
     * A set native callback takes precedence; the elvis reaches the editor only when the callback
     * is null. Example: 1.5 becomes 1.5 * 10 / 1.25 = 12.
     */
    fun applyLineSpacing(value: Double) = onNativeLineSpacingChanged?.invoke((value * 10 / 1.25).roundToInt()) ?: edit("applyLineSpacing") { it.lineHeight.set(value) }

    /**
     * Example: 0.5 em becomes 0.5 * 16 = 8 dp for the native reader.
     */
    fun applyParagraphSpacing(value: Double) = onNativeParagraphSpacingChanged?.invoke((value * 16).roundToInt()) ?: edit("applyParagraphSpacing") { it.paragraphSpacing.set(value) }

    /**
     * Letter spacing goes to the native reader in em, only narrowed to Float.
     */
    fun applyCharacterSpacing(value: Double) = onNativeLetterSpacingChanged?.invoke(value.toFloat()) ?: edit("applyCharacterSpacing") { it.letterSpacing.set(value) }

    /**
     * Word spacing has no native callback, so without an EPUB editor this call only logs.
     */
    fun applyWordSpacing(value: Double) = edit("applyWordSpacing") { it.wordSpacing.set(value) }

    /**
     * Example: a margin of 1.5 becomes 1.5 * 20 = 30 dp.
     */
    fun applyMargin(value: Double) = onNativePageMarginChanged?.invoke((value * 20).roundToInt()) ?: edit("applyMargin") { it.pageMargins.set(value) }

    /**
     * Clearing lets each property fall back to its default. No native callback is called, so a
     * native reader keeps its current values.
     */
    private fun resetAll() = edit("resetAll") { editor ->
        editor.lineHeight.clear()
        editor.paragraphSpacing.clear()
        editor.letterSpacing.clear()
        editor.wordSpacing.clear()
        editor.pageMargins.clear()
    }

    /** Moves the sliders to the editor's effective values; other editors hide the EPUB-only rows. */
    fun updateUiFromPreferences(editor: PreferencesEditor<*>?) {
        // Covers calls that arrive before onCreateView has set binding.
        if (!::binding.isInitialized) return
        val epub = editor as? EpubPreferencesEditor
        binding.llLetter.visibility = if (epub != null) View.VISIBLE else View.GONE
        binding.llWord.visibility = if (epub != null) View.VISIBLE else View.GONE
        // With a non-EPUB editor or null, the sliders keep their positions.
        epub ?: return
        setSlider(binding.sbLineSpacing, lineSpacingSetting, epub.lineHeight.effectiveValue)
        setSlider(binding.sbParagraphSpacing, paragraphSpacingSetting, epub.paragraphSpacing.effectiveValue)
        setSlider(binding.sbCharacterSpacing, characterSpacingSetting, epub.letterSpacing.effectiveValue)
        setSlider(binding.sbWordSpacing, wordSpacingSetting, epub.wordSpacing.effectiveValue)
        setSlider(binding.sbMargin, marginSetting, epub.pageMargins.effectiveValue)
    }

    private fun setSlider(seekBar: SeekBar, scale: SpacingScale, value: Double) {
        // This fires onProgressChanged, which updates the label. It starts no apply, because only
        // onStopTrackingTouch does that.
        seekBar.progress = scale.valueToProgress(value)
    }

    companion object {
        private const val TAG = "SpacingSettingFragment"

        fun newInstance(): SpacingSettingFragment = SpacingSettingFragment()
    }
}
