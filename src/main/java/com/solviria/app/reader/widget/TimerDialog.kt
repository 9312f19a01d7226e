/*
 * A bottom-anchored reader dialog for setting a text-to-speech sleep timer, either by dragging a
 * scale ruler or by tapping preset cards, plus a switch for stopping after the current chapter.
 * User input flows through startTimer or cancelTimer into the activity-scoped ReaderViewModel's
 * ttsViewModel, and two coroutines collect its timer state and stop-after-chapter flow back into
 * the views. The fields selectedMinutes and isDragging are shared by the ruler listeners and the
 * timer collector, so an in-progress drag is not overwritten by incoming timer updates. When
 * stop-after-chapter is on, the ruler and presets are disabled and greyed out.
 */
package com.solviria.app.reader.widget

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.VibrationHelper
import app.gesture.GestureDismissData
import app.log.ReaderLogger
import com.solviria.app.reader.R
import app.reader.databinding.ScaleRuleSettingsBinding
import com.solviria.app.reader.page.ReaderViewModel
import kotlinx.coroutines.launch

class TimerDialog : BaseDialog() {

    companion object {

        fun newInstance(): TimerDialog {
            return TimerDialog()
        }

    }

    override fun getLayoutId(): Int = R.layout.setting_timer

    /**
     * Scoped to the host activity, so this dialog shares the same timer and chapter state as the
     * reader page.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()

    /**
     * The swipe-to-dismiss gesture covers the rl_content container and starts only from the
     * img_slide_close handle.
     */
    private val swipeConfig =
        GestureDismissData(
            enabled = true,
            gestureRootViewResId = R.id.rl_content,
            gestureHandleViewIdRes = listOf(R.id.img_slide_close)
        )

    override fun getGestureDismissData(): GestureDismissData = swipeConfig ?: GestureDismissData()

    /**
     * Null when binding fails in onViewCreated; every helper below then returns early or skips its
     * view updates.
     */
    private var binding: ScaleRuleSettingsBinding? = null

    override fun initWindow() {
        // Lets a tap outside the panel or the back key close the dialog, which also stops the
        // timer via the dismiss action.
        isCancelable = true
        dialog?.window?.apply {
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            // Matching the navigation bar to the dialog background keeps the panel visually
            // continuous down to the screen edge.
            navigationBarColor = ContextCompat.getColor(requireContext(), R.color.reader_color_dialog_bg)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    /**
     * The minute value currently shown on the ruler and used to choose which preset card is
     * highlighted.
     */
    private var selectedMinutes = 0
    /**
     * True from the first ruler move event until the value is committed; while true, timer updates
     * do not move the ruler.
     */
    private var isDragging = false

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Any dismissal, whether by swipe, back button or outside tap, calls stop() on the timer
        // manager.
        addDismissAction {
            cancelTimerOnDismiss()
        }

        binding = try {
            DataBindingUtil.bind<ScaleRuleSettingsBinding>(contentView)
        } catch (e: Exception) {
            ReaderLogger.error(logTag, "绑定定时关闭弹窗失败", e)
            null
        }

        // Insets are set up before the views so the panel height is already adjusted on the first
        // layout pass.
        setupWindowInsets()
        setupViews()
    }

    private fun setupViews() {
        val b = binding ?: return
        b.imgSlideClose.contentDescription = getString(R.string.str_a11y_close)
        b.ivTimerBack.contentDescription = getString(R.string.str_a11y_close)
        b.timerSwitch.contentDescription =
            getString(com.solviria.app.resource.R.string.tts_stop_after_chapter)
        b.scaleRuleView.contentDescription =
            getString(com.solviria.app.resource.R.string.str_a11y_scale_timer)
        // Sets the ruler's snap interval multiplier to 0.5.
        b.scaleRuleView.setSnapIntervalMultiplier(0.5f)
        b.imgSlideClose.throttleClick { onSlideCloseClick(it) }
        b.ivTimerBack.throttleClick { onBackClick(it) }
        // Posted so the focus request runs after the view is attached and laid out; earlier, the
        // accessibility action may have no effect.
        b.ivTimerBack.post { requestBackAccessibilityFocus(b) }
        // Fires continuously while dragging and only updates the highlight, without starting a
        // timer; the float is truncated, so 30.7 highlights the 30 card.
        b.scaleRuleView.setOnValueMoveListener(object : ScaleRuleView.OnValueMoveListener {
            override fun onValueMoved(value: Float) {
                isDragging = true
                selectedMinutes = value.toInt()
                highlightPreset(selectedMinutes)
            }
        })

        // Fires when the drag is committed. A positive value such as 45 starts a 45-minute timer,
        // while 0 or less cancels it and snaps the ruler to 0.
        b.scaleRuleView.setOnValueChangeListener(object : ScaleRuleView.OnValueChangeListener {
            override fun onValueChanged(value: Float) {
                isDragging = false
                val m = value.toInt()
                if (m > 0) startTimer(m) else {
                    cancelTimer()
                    setMinutes(0)
                }
            }
        })

        b.cardTimerOff.throttleClick { onTimerOffClick(b, it) }
        b.cardTimer30.throttleClick { onTimer30Click(it) }
        b.cardTimer60.throttleClick { onTimer60Click(it) }
        b.cardTimer120.throttleClick { onTimer120Click(it) }
        b.cardTimer180.throttleClick { onTimer180Click(it) }
        // Reads the current flow value once so the first frame reflects stop-after-chapter; the
        // collector in bindViews keeps it updated afterwards.
        val initialEnabled = readerViewModel.ttsViewModel?.stopAfterChapterFlow?.value == true
        b.timerSwitch.isChecked = initialEnabled
        setMinutes(0)
        setControlsEnabled(!initialEnabled)
    }

    override fun bindViews() {
        observeTimerState()
        observeStopAfterChapter()
        setupListeners()
    }

    private fun cancelTimerOnDismiss() {
        readerViewModel.ttsViewModel?.timerManager?.stop()
    }

    private fun observeTimerState() {
        lifecycleScope.launch {
            // When the service reports a running timer, its totalMinutes are copied onto the
            // ruler. Reopening the dialog therefore shows the active duration unless the user is
            // mid-drag.
            readerViewModel.ttsViewModel?.timerManager?.timerState?.collect { s ->
                updateRemainingTimeLabel(s.isTimerRunning, s.remainingTime)
                if (!isDragging && s.isTimerRunning) {
                    selectedMinutes = s.totalMinutes
                    setMinutes(selectedMinutes)
                }
            }
        }
    }

    private fun onSlideCloseClick(it: View) {
        dismiss()
    }

    private fun onBackClick(view: View) {
        dismiss()
    }

    private fun requestBackAccessibilityFocus(b: ScaleRuleSettingsBinding) {
        b.ivTimerBack.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    }

    private fun onTimerOffClick(b: ScaleRuleSettingsBinding, it: View) {
        // The vibration uses the ruler's context only as a convenient Context; no ruler state is
        // read.
        VibrationHelper.vibrate(b.scaleRuleView.context)
        cancelTimer()
        setMinutes(0)
    }

    private fun onTimer30Click(it: View) {
        startTimerFromPreset(30)
    }

    private fun onTimer60Click(it: View) {
        startTimerFromPreset(60)
    }

    private fun onTimer120Click(it: View) {
        startTimerFromPreset(120)
    }

    private fun onTimer180Click(it: View) {
        startTimerFromPreset(180)
    }

    private fun cancelTimer() {
        // Pausing before resetting stops the countdown first, then returns the manager to its
        // initial state.
        readerViewModel.ttsViewModel?.timerManager?.pause()
        readerViewModel.ttsViewModel?.timerManager?.reset()
    }

    /**
     * This is the single path that keeps selectedMinutes, the ruler position and the card
     * highlight in sync.
     */
    private fun setMinutes(m: Int) {
        selectedMinutes = m
        binding?.scaleRuleView?.setCurrentValue(m.toFloat())
        highlightPreset(m)
    }

    private fun startTimerFromPreset(m: Int) {
        binding?.scaleRuleView?.context?.let { VibrationHelper.vibrate(it) }
        startTimer(m)
    }

    private fun startTimer(m: Int) {
        setMinutes(m)
        // The ruler and highlight are updated before the view model is told, so the UI shows the
        // choice even if ttsViewModel is null.
        readerViewModel.ttsViewModel?.setSleepTimer(m)
    }

    private fun updateRemainingTimeLabel(running: Boolean, text: String) {
        val b = binding ?: return
        val label = b.tvTimerCountdown
        // The countdown text is only replaced while running; when hidden, the last string stays in
        // the view.
        label.visibility = if (running) View.VISIBLE else View.GONE
        if (running) label.text = text
    }

    private fun setupWindowInsets() {
        val timerPanel = binding?.layoutOne ?: return
        // This base height is in pixels for the current density, and the navigation bar inset is
        // added to it.
        val baseHeightPx = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_365)
        ViewCompat.setOnApplyWindowInsetsListener(timerPanel) { v, insets ->
            applyBottomInsets(baseHeightPx, v, insets)
        }
        ViewCompat.requestApplyInsets(timerPanel)
    }

    private fun applyBottomInsets(baseHeightPx: Int, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // For example, a 1095 px base plus a 126 px bottom navigation inset gives a target height
        // of 1221 px.
        val navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val targetHeight = baseHeightPx + navInset
        val lp = v.layoutParams
        // Assigning layoutParams triggers a new layout, so it is only done when the height
        // actually changes, which avoids repeated relayouts on each insets dispatch.
        if (lp != null && lp.height != targetHeight) {
            lp.height = targetHeight
            v.layoutParams = lp
        }
        // The insets are returned unconsumed so child views can still react to them.
        return insets
    }

    private fun setControlsEnabled(enabled: Boolean) {
        val b = binding ?: return
        b.scaleRuleView.isEnabled = enabled
        b.scaleRuleView.setIndicatorVisible(enabled)

        val presetCards = listOf(
            b.cardTimerOff, b.cardTimer30, b.cardTimer60, b.cardTimer120, b.cardTimer180
        )
        presetCards.forEach { card ->
            card.isEnabled = enabled
        }

        // When enabled, the highlight is restored from selectedMinutes; when disabled, every card
        // is unhighlighted and all labels are then greyed out.
        if (enabled) {
            highlightPreset(selectedMinutes)
        } else {
            // Passing nulls resets all five cards to the normal style without selecting one; the
            // disabled colour below then overrides the text colours.
            resetPresets(null, null, null)
            val disabledColor = ContextCompat.getColor(requireContext(), R.color.color_reader_indicator_text)
            listOf(
                b.tvTimerOffNum, b.tvTimerOffUnit,
                b.tvTimer30Num, b.tvTimer30Unit,
                b.tvTimer60Num, b.tvTimer60Unit,
                b.tvTimer120Num, b.tvTimer120Unit,
                b.tvTimer180Num, b.tvTimer180Unit
            ).forEach { it.setTextColor(disabledColor) }
        }
    }

    private fun highlightPreset(m: Int) {
        val b = binding
        // Only exact preset values match; a ruler value such as 45 or 90 falls to else and leaves
        // no card highlighted.
        when (m) {
            0 -> resetPresets(b?.tvTimerOffNum, b?.tvTimerOffUnit, b?.cardTimerOff)
            30 -> resetPresets(b?.tvTimer30Num, b?.tvTimer30Unit, b?.cardTimer30)
            60 -> resetPresets(b?.tvTimer60Num, b?.tvTimer60Unit, b?.cardTimer60)
            120 -> resetPresets(b?.tvTimer120Num, b?.tvTimer120Unit, b?.cardTimer120)
            180 -> resetPresets(b?.tvTimer180Num, b?.tvTimer180Unit, b?.cardTimer180)
            else -> resetPresets(null, null, null)
        }
    }

    private fun resetPresets(
        selectedNumber: AppCompatTextView?,
        selectedUnit: AppCompatTextView?,
        selectedCard: MaterialCardView?
    ) {
        val b = binding
        // All five cards are reset first, so at most one card ends up in the selected style after
        // applySelectedStyle.
        unhighlightPreset(b?.tvTimerOffNum, b?.tvTimerOffUnit, b?.cardTimerOff)
        unhighlightPreset(b?.tvTimer30Num, b?.tvTimer30Unit, b?.cardTimer30)
        unhighlightPreset(b?.tvTimer60Num, b?.tvTimer60Unit, b?.cardTimer60)
        unhighlightPreset(b?.tvTimer120Num, b?.tvTimer120Unit, b?.cardTimer120)
        unhighlightPreset(b?.tvTimer180Num, b?.tvTimer180Unit, b?.cardTimer180)

        applySelectedStyle(selectedNumber, selectedUnit, selectedCard)
    }

    private fun unhighlightPreset(
        numberView: AppCompatTextView?,
        unitView: AppCompatTextView?,
        cardView: MaterialCardView?
    ) {
        numberView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.reader_color_text_1))
        unitView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.reader_color_timer_unit_normal))
        cardView?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_reader_tts_default))
    }

    private fun applySelectedStyle(
        numberView: AppCompatTextView?,
        unitView: AppCompatTextView?,
        cardView: MaterialCardView?
    ) {
        numberView?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.reader_text_color_dialog_btn_sel
            )
        )
        unitView?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.reader_color_timer_unit_sel
            )
        )
        cardView?.setCardBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.color_reader_tts_default_sel
            )
        )
    }

    override fun initViews() {}

    /**
     * Keeps the switch, ruler and presets in step with the view model's stop-after-chapter flag,
     * including changes made elsewhere.
     */
    private fun observeStopAfterChapter() {
        lifecycleScope.launch {
            readerViewModel.ttsViewModel?.stopAfterChapterFlow?.collect { enabled ->
                binding?.timerSwitch?.let { sw ->
                    if (sw.isChecked != enabled) sw.isChecked = enabled
                }
                // Turning stop-after-chapter on moves the ruler to 0 before the controls are
                // disabled, so no timer value appears selected.
                if (enabled) setMinutes(0)
                setControlsEnabled(!(enabled))
            }
        }
    }

    private fun setupListeners() {
        val b = binding ?: return
        b.timerSwitch.setOnClickListener { onTimerSwitchClick(it) }
        b.timerSwitch.setOnCheckedChangeListener { buttonView, enabled ->
            onTimerSwitchChanged(buttonView, enabled)
        }
    }

    private fun onTimerSwitchClick(it: View) {
        AnalyticsUtil.trackClick("rdify_ainvest_reader_timerDialog_timerSwitch")
    }

    private fun onTimerSwitchChanged(buttonView: android.widget.CompoundButton, enabled: Boolean) {
        // Only a change made by the user's touch is sent to the view model. Programmatic isChecked
        // updates from the flow collector are ignored, so they are not echoed back.
        if (!buttonView.isPressed) return
        readerViewModel.ttsViewModel?.setStopAfterCurrentChapter(enabled)
    }
}
