/*
 * Builds the bottom popup for read-aloud settings: a speed ruler, a high or standard audio quality
 * choice, timer and background music summaries, and cards that open loop playback, background
 * music and display settings. The init block binds the layout, wires the click handlers and starts
 * coroutine collectors that refresh the speed, timer, music and quality views while the popup
 * lifecycle is RESUMED. A speed picked on the ruler is written to the local TTS preferences
 * editor, and the editor's flow feeds the rounded value back to the label and ruler. Shortcut
 * cards store a pending action and dismiss; onPopupDismissed logs analytics and then runs that
 * action.
 */
package com.solviria.app.reader.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import backgroundmusic.BackgroundMusicSelection
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.LocalTtsPreferencesEditor
import com.solviria.app.reader.tts.TimerManager
import com.solviria.app.reader.tts.TtsStateHolder
import com.solviria.app.resource.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import app.reader.databinding.ReaderMarginSettingsBinding
import app.event.ResultEvent
import app.event.ShowEvent
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The three optional callbacks never run while the popup is open: each card wraps its callback in
 * pendingAction and closes the popup, so a null callback makes its card only close the popup.
 */
@SuppressLint("ClickableViewAccessibility")
class TtsSpeedPopupWindow(
    context: Activity,
    private val readerViewModel: ReaderViewModel,
    private val popupLifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val onLoopPlaybackClick: (() -> Unit)? = null,
    private val onBackgroundMusicClick: (() -> Unit)? = null,
    private val onDisplaySettingsClick: (() -> Unit)? = null,
    onDismissAction: (() -> Unit)? = null
) : BasePopupWindow(context, popupLifecycle, parentView, onDismissAction) {

    /**
     * Set by setPendingAction, then invoked and cleared at the end of onPopupDismissed; a later
     * call overwrites an action that has not run yet.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Kept so that a new tooltip replaces the old one and so that dismissing the popup also closes
     * any open tooltip.
     */
    private var helpBalloon: Balloon? = null

    /**
     * Width matches the parent, and height is the smaller of the dp_600 dimension and the parent
     * height; for example, a 900 px tall parent with a 1650 px dimension gives 900.
     */
    override fun adjustPopupSize(anchor: View) {
        val sizeLimit = activity.resources
            .getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_600)
            .coerceAtMost(parentView.height)
        contentView.resize(parentView.width, sizeLimit)
    }

    /**
     * Stays null until init binds the content view, and every use goes through a safe call, so
     * updates made without a binding do nothing.
     */
    private var binding: ReaderMarginSettingsBinding? = null
    /**
     * Lazy, so createPreferencesViewModel runs at most once and the collector and commitSpeed
     * share one view model; if ttsViewModel is null on first access, that null result is cached
     * and kept.
     */
    private val userPreferencesLazy = lazy {
        getUserPreferencesFromTts()
    }

    /**
     * Each collector runs inside repeatOnLifecycle, so it starts whenever the popup lifecycle
     * (returned by the lifecycle override) reaches RESUMED and is cancelled when the lifecycle
     * drops below that state.
     */
    private fun setupObservers() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The emitted settings are ignored here, because updateBackgroundMusicText reads
                // the flow's current value itself.
                ReaderRepository.backgroundMusicStore.value
                    .settingsFlow.collect {
                        updateBackgroundMusicText()
                    }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                TtsStateHolder.playingStateFlow.collect {
                    // The quality choice depends on whether playback is running, so it is redrawn
                    // on every playing-state change, but only while visible, since show()
                    // refreshes it anyway.
                    if (isShowing) {
                        updateAudioQualityUi()
                    }
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // If the preferences model or its editor is null, the safe call skips collect and
                // this collector ends until the next resume; editors other than the local one are
                // ignored.
                getUserPreferencesModel()?.editor?.collect { newState ->
                    if (newState !is LocalTtsPreferencesEditor) return@collect
                    ReaderLogger.debug(
                        "TtsSpeedPopupWindow",
                        "LocalTtsPreferencesEditor:${newState.speed.value}"
                    )
                    // A null speed is treated as 1.0. For example, 1.25 becomes 12.5, which
                    // roundToInt turns into 13, so the result is 1.3.
                    val speed = newState.speed.value
                    // Rounded to one decimal place
                    val roundedSpeed = ((speed ?: 1.0) * 10).roundToInt() / 10.0
                    updateSpeedText(roundedSpeed)
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Nothing is collected during this resume if ttsViewModel or timerManager is null;
                // the lookup is repeated on the next resume.
                readerViewModel.ttsViewModel?.timerManager?.uiState?.collect { state ->
                    binding?.run {
                        tvTimerSummary.text =
                            if (state.isTimerRunning) {
                                state.remainingTime
                            } else {
                                activity.getString(R.string.tts_timer_not_set)
                            }
                        // Joins title and summary with ", " so a screen reader announces the card
                        // as a single item.
                        timerSettingCard.contentDescription =
                            listOf(tvTimerTitle.text, tvTimerSummary.text).joinToString()
                    }
                }
            }
        }

    }

    private fun getUserPreferencesModel(): UserPreferencesViewModel<*, AndroidTtsPreferences>? {
        return userPreferencesLazy.value
    }

    private fun getUserPreferencesFromTts(): UserPreferencesViewModel<*, AndroidTtsPreferences>? {
        return readerViewModel.ttsViewModel?.createPreferencesViewModel()
    }

    override val lifecycle: Lifecycle get() {
        return popupLifecycle
    }

    /**
     * The ruler has two listeners. SpeedValueListener only rewrites the label, while the change
     * listener commits the value. The commit comes back through the editor collector, which sets
     * both label and ruler to the rounded value.
     */
    private fun bindViews() {
        binding?.run {
            imgSlideClose.contentDescription =
                activity.getString(com.solviria.app.reader.R.string.str_a11y_close)
            scaleRuleView.contentDescription = activity.getString(
                R.string.str_a11y_scale_speed
            )
            ivAudioQualityHelp.contentDescription = activity.getString(
                R.string.tts_audio_quality_help_description
            )
            // The option's spoken description reuses the visible text of the high quality label.
            audioQualityHighOption.contentDescription = tvAudioQualityHigh.text

            audioQualityHighOption.throttleClick { onAudioQualityHighClicked(it) }
            tvAudioQualityStandard.throttleClick { onAudioQualityStandardClicked(it) }
            ivAudioQualityHelp.throttleClick { onAudioQualityHelpClicked(it) }
            imgSlideClose.throttleClick { onCloseClicked(it) }

            registerCloseView(imgSlideClose)

            scaleRuleView.setOnValueChangeListener(object : ScaleRuleView.OnValueChangeListener {
                override fun onValueChanged(value: Float) {
                    commitSpeed(value)
                }
            })
            scaleRuleView.setOnValueMoveListener(SpeedValueListener(this))
            timerSettingCard.throttleClick { onTimerSettingClicked(it) }
            loopPlaybackCard.throttleClick { onLoopPlaybackClicked(it) }
            backgroundMusicCard.throttleClick { onBackgroundMusicCardClicked(it) }
            displaySettingCard.throttleClick { onDisplaySettingsClicked(it) }
        }
    }

    /**
     * Like the other shortcut cards, the click only schedules the callback and closes the popup.
     */
    private fun onLoopPlaybackClicked(view: View) {
        setPendingAction {
            invokeLoopPlaybackClick()
        }
    }

    private fun invokeLoopPlaybackClick() {
        onLoopPlaybackClick?.invoke()
    }

    private fun onBackgroundMusicCardClicked(view: View) {
        // The click is tracked right away, before the popup closes and the callback runs.
        AnalyticsUtil.trackClick(
            "rdify_ainvest_reader_MoreActions_bgdMusic"
        )
        setPendingAction {
            invokeBackgroundMusicClick()
        }
    }

    // The action runs once the popup has been dismissed
    private fun setPendingAction(action: () -> Unit) {
        // Stored before dismiss() so the action is already in place whenever onPopupDismissed
        // runs.
        pendingAction = action
        dismiss()
    }

    private fun invokeBackgroundMusicClick() {
        onBackgroundMusicClick?.invoke()
    }

    private fun onDisplaySettingsClicked(view: View) {
        setPendingAction {
            invokeDisplaySettingsClick()
        }
    }

    private fun invokeDisplaySettingsClick() {
        onDisplaySettingsClick?.invoke()
    }

    /**
     * Does nothing while playback is stopped. While playing without eligibility, it forces
     * standard quality, redraws and shows the unlock tip. Only eligible, playing sessions switch
     * to high.
     */
    private fun onAudioQualityHighClicked(view: View) {
        if (!TtsStateHolder.isPlaying) {
            return
        }
        if (!TtsStateHolder.isEligible) {
            readerViewModel.ttsViewModel?.forceStandardAudioQuality()
            updateAudioQualityUi()
            ToastUtils.showShort(com.solviria.app.resource.R.string.tts_audio_quality_unlock_tip)
            return
        }
        readerViewModel.ttsViewModel?.switchAudioQuality(true)
        updateAudioQualityUi()
    }

    private fun onAudioQualityStandardClicked(view: View) {
        // Choosing standard always takes effect; while playing without eligibility, it goes
        // through forceStandardAudioQuality instead of the normal switch.
        if (TtsStateHolder.isPlaying && !TtsStateHolder.isEligible) {
            readerViewModel.ttsViewModel?.forceStandardAudioQuality()
        } else {
            readerViewModel.ttsViewModel?.switchAudioQuality(false)
        }
        updateAudioQualityUi()
    }

    private fun onAudioQualityHelpClicked(view: View) {
        showAudioQualityHelpBalloon()
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onTimerSettingClicked(it: View) {
        setPendingAction {
            openTimerSettings()
        }
    }

    /**
     * Runs only as a pending action after dismissal, and does nothing when there is no timer
     * manager.
     */
    private fun openTimerSettings() = with(readerViewModel) {
        val timerManager: TimerManager? = ttsViewModel?.timerManager
        timerManager?.showTimerSettings()
    }

    /**
     * The early return stops a repeated call from refreshing again or emitting a second show
     * event. Quality and music views are refreshed before super.show so the first frame is
     * current.
     */
    override fun show(anchor: View) {
        if (isShowing) {
            return
        }
        updateAudioQualityUi()
        updateBackgroundMusicText()
        super.show(anchor)
        if (binding != null) {
            // Hides the player controls behind the popup from accessibility so focus stays in the
            // popup; listOfNotNull drops views that are not found, and restoreAccessibility in
            // onPopupDismissed undoes this.
            hideFromAccessibility(
                listOfNotNull<View>(
                    parentView.findViewById(com.solviria.app.reader.R.id.ll_voice),
                    parentView.findViewById(com.solviria.app.reader.R.id.iv_tts_previous),
                    parentView.findViewById(com.solviria.app.reader.R.id.iv_play_pause),
                    parentView.findViewById(com.solviria.app.reader.R.id.iv_tts_next),
                    parentView.findViewById(com.solviria.app.reader.R.id.ll_speed)
                ),
                anchor
            )
        }
        Reader.emitAnalytics(ShowEvent("Listener_Show_Speed"))
    }

    /**
     * Moves accessibility focus to the close button.
     */
    override fun performCloseAccessibilityAction() {
        binding?.imgSlideClose?.performAccessibilityAction(
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            null
        )
    }

    /**
     * Only a LocalTtsPreferencesEditor accepts the speed; any other editor makes this a no-op. A
     * float like 1.3f widens to about 1.2999999523, and the editor collector rounds it back to 1.3
     * for display.
     */
    private fun commitSpeed(newSpeed: Float) {
        val model = getUserPreferencesModel()
        val editor = model?.editor?.value
        if (editor is LocalTtsPreferencesEditor) {
            editor.speed.set(newSpeed.toDouble())
            ReaderLogger.debug("TtsSpeedPopupWindow", "commit local:" + editor.speed.value.toString())
            getUserPreferencesModel()?.commit()
        }
    }

    /**
     * Reads the flow's current value, so it works both from show() and from the collector. The
     * when has no else branch, so the compiler requires every selection type to be handled.
     */
    private fun updateBackgroundMusicText() {
        val backgroundMusic = (ReaderRepository
            .backgroundMusicStore.value
            .settingsFlow
            .value
            .selection)

        binding?.run {
            // Only a built-in selection puts its audioUrl into the text; external and off use
            // fixed hint strings.
            tvBackgroundMusicSummary.text =
                when (backgroundMusic) {
                    is BackgroundMusicSelection.BuiltIn -> activity
                        .getString(
                            R.string.str_background_music_selected,
                            backgroundMusic.audioUrl
                        )

                    BackgroundMusicSelection.External -> activity.getString(
                        R.string.str_background_music_external_hint
                    )

                    BackgroundMusicSelection.Off -> activity
                        .getString(R.string.str_background_music_hint)
                }
            backgroundMusicCard.contentDescription =
                listOf(
                    tvBackgroundMusicTitle.text,
                    tvBackgroundMusicSummary.text
                ).joinToString()
        }
    }

    /**
     * High is selected only when the entitlement is available and
     * TtsStateHolder.isRequestedAndEligible holds. Exactly one option gets the selected
     * background, the two text colors swap, and the help icon takes the high label's color.
     */
    private fun updateAudioQualityUi() {
        binding?.run {
            val entitlementUi = buildEntitlementUi()
            val useHighQuality = entitlementUi.available && TtsStateHolder.isRequestedAndEligible
            audioQualityHighOption.background = if (useHighQuality) {
                ContextCompat.getDrawable(
                    activity,
                    com.solviria.app.reader.R.drawable.bg_tts_audio_quality_selected
                )
            } else {
                null
            }
            tvAudioQualityStandard.background = if (!useHighQuality) {
                ContextCompat.getDrawable(
                    activity,
                    com.solviria.app.reader.R.drawable.bg_tts_audio_quality_selected
                )
            } else {
                null
            }
            val highTextColor = ContextCompat.getColor(
                activity,
                com.solviria.app.reader.R.color.reader_tts_audio_quality_selected_text
            )
            val standardTextColor = ContextCompat.getColor(
                activity,
                com.solviria.app.reader.R.color.reader_color_text_1
            )
            tvAudioQualityHigh.setTextColor(if (useHighQuality) highTextColor else standardTextColor)
            tvAudioQualityStandard.setTextColor(if (useHighQuality) standardTextColor else highTextColor)
            ivAudioQualityHelp.setColorFilter(if (useHighQuality) highTextColor else standardTextColor)
            bindAudioQualityStatus(entitlementUi)
            tvAudioQualityHint.setText(
                if (useHighQuality) {
                    com.solviria.app.resource.R.string.tts_audio_quality_hint_high
                } else {
                    com.solviria.app.resource.R.string.tts_audio_quality_hint_standard
                }
            )
        }
    }

    /**
     * The status row is hidden when showStatus is false. If quality is unavailable or there is no
     * day count, it shows the not-unlocked text; otherwise it shows the remaining days with the
     * number styled.
     */
    private fun ReaderMarginSettingsBinding.bindAudioQualityStatus(entitlementUi: AudioQualityEntitlementUi) {
        tvAudioQualityStatus.visibility = if (entitlementUi.showStatus) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (!entitlementUi.showStatus) {
            return
        }
        val remainingDays = entitlementUi.remainingDays
        if (!entitlementUi.available || remainingDays == null) {
            tvAudioQualityStatus.setText(
                com.solviria.app.resource.R.string.tts_audio_quality_not_unlocked
            )
            return
        }
        val remainingText =
            activity.getString(
                com.solviria.app.resource.R.string.tts_audio_quality_remaining_days,
                remainingDays
            )
        val remainingDaysText = remainingDays.toString()
        // Finds the first place the day count appears in the formatted text. For example, with 3
        // days, the span covers that "3". If the digits are not found, indexOf gives -1 and the
        // text stays unstyled.
        val remainingDaysTextStart = remainingText.indexOf(remainingDaysText)
        val spannableString = SpannableString(remainingText)
        if (remainingDaysTextStart >= 0) {
            spannableString.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        activity,
                        com.solviria.app.reader.R.color.reader_tts_audio_quality_accent
                    )
                ),
                remainingDaysTextStart,
                remainingDaysTextStart + remainingDaysText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                remainingDaysTextStart,
                remainingDaysTextStart + remainingDaysText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvAudioQualityStatus.text = spannableString
    }

    /**
     * Cases in order: no entitlement while stopped gives unavailable with the status hidden; a
     * missing or invalid entitlement gives unavailable with the status shown; a valid entitlement
     * with no expiry gives available with the status hidden; an expired one gives unavailable;
     * otherwise it is available with a day count.
     */
    private fun buildEntitlementUi(): AudioQualityEntitlementUi {
        val entitlement = Reader.ultraHdTtsEntitlementProvider()
        if (!TtsStateHolder.isPlaying && entitlement == null) {
            return AudioQualityEntitlementUi(
                available = false,
                showStatus = false
            )
        }
        if (entitlement == null || !entitlement.valid) {
            return AudioQualityEntitlementUi(
                available = false
            )
        }
        val expiresAt = entitlement.expiresAt ?: return AudioQualityEntitlementUi(
            available = true,
            showStatus = false
        )
        // Remaining time is measured against Reader.currentTimeMillisProvider() rather than the system
        // clock directly, so it follows whatever clock the reader supplies. A result of zero or
        // less means the entitlement has expired and high quality is offered as unavailable.
        val remainingMillis = expiresAt - Reader.currentTimeMillisProvider()
        if (remainingMillis <= 0L) {
            return AudioQualityEntitlementUi(
                available = false
            )
        }
        // Partial days round up: 36 hours is 1.5 days, giving 2, and even 1 ms left counts as 1
        // day.
        val remainingDays = ceil(
            remainingMillis.toDouble() / DateUtils.DAY_IN_MILLIS
        ).toLong()
        return AudioQualityEntitlementUi(
            available = true,
            remainingDays = remainingDays
        )
    }

    /**
     * Returns early without a binding. The previous tooltip is dismissed before a new one is
     * built, and the new one is placed above the help icon with its arrow on the bottom edge,
     * pointing at the icon.
     */
    private fun showAudioQualityHelpBalloon() {
        val imageView = binding?.ivAudioQualityHelp ?: return
        helpBalloon?.dismiss()
        helpBalloon = Balloon.Builder(activity).run {
            setArrowSizeResource(com.solviria.app.core.R.dimen.dp_8)
            setArrowOrientation(ArrowOrientation.BOTTOM)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setTextSizeResource(com.solviria.app.core.R.dimen.sp_12)
            setTextColorResource(
                com.solviria.app.reader.R.color.reader_tts_audio_quality_balloon_text
            )
            setBackgroundColorResource(
                com.solviria.app.reader.R.color.reader_tts_audio_quality_balloon_bg
            )
            setPaddingResource(com.solviria.app.core.R.dimen.dp_10)
            setCornerRadiusResource(com.solviria.app.core.R.dimen.dp_8)
            setBalloonAnimation(BalloonAnimation.NONE)
            setDismissWhenClicked(true)
            setDismissWhenTouchOutside(true)
            setTextGravity(Gravity.CENTER)
            setText(
                activity.getString(
                    R.string.tts_audio_quality_help
                )
            )
            build()
        }
        helpBalloon?.showAlignTop(imageView)
    }

    /**
     * Double.toString means a whole speed shows as "1.0". The ruler is also moved so it matches
     * the committed, rounded value.
     */
    private fun updateSpeedText(roundedSpeed: Double) {
        binding?.run {
            tvSpeed.text =
                tvSpeed.resources.getString(
                    R.string.str_speed_x,
                    roundedSpeed.toString()
                )
            scaleRuleView.setCurrentValue(roundedSpeed.toFloat())
        }
    }

    /**
     * remainingDays is set only for an available, expiring entitlement; showStatus defaults to
     * true, so status is shown unless a case hides it.
     */
    private data class AudioQualityEntitlementUi(
        val available: Boolean,
        val remainingDays: Long? = null,
        val showStatus: Boolean = true
    )

    /**
     * Order matters: the tooltip closes and accessibility is restored first, then the base class
     * runs, then analytics record the label's last speed text. The pending action runs last and is
     * cleared, so it opens after the popup is gone and never runs twice.
     */
    override fun onPopupDismissed() {
        helpBalloon?.dismiss()
        helpBalloon = null
        restoreAccessibility()
        super.onPopupDismissed()
        Reader.emitAnalytics(
            ResultEvent(
                "Reader_Result_SpeedValue",
                mapOf(
                    "speed" to binding?.tvSpeed?.text.toString()
                )
            )
        )
        AnalyticsUtil.trackDisplay(
            "rdify_ainvest_reader_speedSetting_speedBtn",
            mutableMapOf(
                "value" to binding?.tvSpeed?.text.toString()
            )
        )
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * setContentView must come before bind, and bind before bindViews and setupObservers, because
     * those read the binding.
     */
    init {
        setContentView(com.solviria.app.reader.R.layout.setting_tts_speed)
        binding = DataBindingUtil.bind(contentView)
        contentView.setOnTouchListener(null)
        bindViews()
        setupObservers()
        contentView.translationY = contentView.measuredHeight.toFloat()
    }

    companion object
}

/**
 * While the ruler moves, shows the raw float without rounding or committing; for example, 1.25f
 * shows as "1.25" until the change listener commits it.
 */
private class SpeedValueListener(private val binding: ReaderMarginSettingsBinding) :
    ScaleRuleView.OnValueMoveListener {
    override fun onValueMoved(value: Float) {
        binding.tvSpeed.text =
            binding.tvSpeed.resources.getString(
                R.string.str_speed_x,
                value.toString()
            )
    }
}
