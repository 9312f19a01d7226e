package com.solviria.app.page.feedback

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.text.InputFilter
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.KeyboardUtils
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.throttleClick as setSafeClickListener
import com.solviria.app.core.utils.SpannableBuilder
import databinding.ActivityFeedbackBinding
import keyboard.KeyboardHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import navigation.PageConfig

/**
 * FeedbackActivity — bottom-sheet feedback panel, custom-animated.
 *
 * Slide-from-bottom is driven by `translationY` on the panel card:
 * - Slide-in  : set `translationY = panelHeight` after the first layout, then animate to `0`.
 * - Slide-out : animate `translationY` from `0` to `panelHeight`, then `finish()`.
 *
 * The root alpha and the panel translation run simultaneously.
 */
class FeedbackActivity : BaseVMActivity<ActivityFeedbackBinding, FeedbackViewModel>(
    com.solviria.app.R.layout.activity_feedback,
) {

    override fun getBindingVariableId(): Int = 27

    /** Cached height of the panel card, set after its first layout. */
    private var panelHeight = 0

    /** Tracks whether the panel is in its visible (slide-in) state. */
    private var panelVisible = false

    /** True only after the initial slide-in animation has finished. */
    private var panelReady = false

    /** Debounce job for keyboard-height changes. */
    private var keyboardJob: Job? = null

    private val keyboardHelper by lazy { KeyboardHelper() }

    // region Lifecycle overrides

    override fun isImmersiveMode(): Boolean = true

    private fun isTransparentBackground(): Boolean = true

    override fun needsKeyboardAdjust(): Boolean = true

    override fun initViews() {
        // Hide the default toolbar — the design uses its own inline header.
        titleBar.visibility = View.GONE
        if (isTransparentBackground()) window.setBackgroundDrawableResource(android.R.color.transparent)

        // Limit feedback text entry to 200 characters.
        binding.questionEt.filters =
            arrayOf(android.text.InputFilter.LengthFilter(200))

        setupCommunityLink()
        registerPanelLayoutListener()

        // Both inputs share the community text view as their keyboard target.
        keyboardHelper.addTarget(KeyboardHelper.KeyboardTarget(
            binding.questionEt,
            binding.joinCommunityTv,
        ))
        keyboardHelper.addTarget(KeyboardHelper.KeyboardTarget(
            binding.emailEt,
            binding.joinCommunityTv,
        ))

        // × icon: close the page (or dismiss keyboard first if visible).
        binding.closeIv.setSafeClickListener {
            // The first tap while the keyboard is showing only hides it; a second tap is needed to
            // close the page.
            if (keyboardHelper.isKeyboardVisible()) {
                KeyboardUtils.hideSoftInput(this)
            } else {
                slideOutPanelThenFinish()
            }
        }

        // Blank area above the panel: close the page (or dismiss keyboard first if visible).
        binding.blankAreaView.setSafeClickListener {
            if (keyboardHelper.isKeyboardVisible()) {
                KeyboardUtils.hideSoftInput(this)
            } else {
                slideOutPanelThenFinish()
            }
        }
    }

    override fun initVMData() {
        viewModel.submitResult.observe(this) { event ->
            if (event.getContentIfNotHandled() == null) return@observe
            slideOutPanelThenFinish()
        }
    }

    /**
     * Called when the system keyboard height changes (IME appears or disappears).
     * Once the panel has slid in, it is repositioned after a 200 ms delay;
     * a newer change cancels the pending one.
     */
    override fun onKeyboardHeightChanged(keyboardHeight: Int) {
        super.onKeyboardHeightChanged(keyboardHeight)
        // Keyboard changes before the slide-in ends are ignored, so the reposition cannot fight
        // the running translationY animation.
        if (!panelReady) return
        // Only the latest height within a 200 ms window is applied; a quick show-then-hide runs a
        // single adjustment.
        keyboardJob?.cancel()
        keyboardJob = lifecycleScope.launch {
            delay(200)
            adjustForKeyboard(keyboardHeight)
        }
    }

    /** Adjust panel position so it sits just above the keyboard. */
    private fun adjustForKeyboard(keyboardHeight: Int) {
        keyboardHelper.adjustPosition(binding.panelCardView, currentFocus, keyboardHeight, com.solviria.app.core.R.dimen.dp_0)
    }

    /** System back button — slide the panel down, then finish. */
    override fun isBackIntercepted(): Boolean = slideOutPanelThenFinish()

    // endregion

    // region Community link

    private fun setupCommunityLink() {
        val community = getString(com.solviria.app.resource.R.string.str_official_readin_community)
        val prompt = getString(com.solviria.app.resource.R.string.feedback_join_community_prompt, community)
        binding.joinCommunityTv.text = SpannableBuilder(prompt)
            .setForegroundColor(community, resources.getColor(com.solviria.app.core.R.color.core_color_feedback_link))
            .setClickSpan(community) { view -> viewModel.onClickOfficialCommunity(this@FeedbackActivity) }
            .build()
        // A transparent highlight stops the link from showing a colored block when pressed.
        binding.joinCommunityTv.highlightColor = Color.TRANSPARENT
        // Without LinkMovementMethod the click span would not receive taps.
        binding.joinCommunityTv.movementMethod = LinkMovementMethod.getInstance()
    }

    // endregion

    // region Panel animation

    private fun registerPanelLayoutListener() {
        val panel = binding.panelCardView
        panel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first callback so later layouts, such as keyboard resizes, never
                // reset the cached height or replay the slide-in.
                panel.viewTreeObserver.removeOnGlobalLayoutListener(this)
                panelHeight = panel.height
                ReaderLogger.debug(logTag, "Panel height: $panelHeight")
                // Shift the panel off-screen before sliding it in.
                panel.translationY = panelHeight.toFloat()
                slidePanel(true)
            }
        })
    }

    /**
     * Animate panel in or out and trigger [finish] on completion of a slide-out.
     *
     * @param show `true` slides the panel in from the bottom; `false` slides it
     *   out and finishes the page.
     */
    private fun slidePanel(show: Boolean) {
        ReaderLogger.debug(logTag, "slideInOutOfPanel: show=$show")
        // Cleared at the start of a slide-out, not its end, so close requests made during the 300
        // ms animation are ignored.
        panelVisible = show
        // Slide-in runs from panelHeight to 0 and slide-out from 0 to panelHeight, so both use the
        // height cached at first layout.
        val fromY = if (show) panelHeight else 0
        val toY = if (show) 0 else panelHeight

        val panelAnim = ObjectAnimator.ofFloat(binding.panelCardView, "translationY", fromY.toFloat(), toY.toFloat())
        panelAnim.duration = 300
        panelAnim.interpolator = AccelerateDecelerateInterpolator()

        // Fades the whole root with the panel, so the blank area darkens and clears together with
        // the slide.
        val alphaAnim = ObjectAnimator.ofFloat(
            binding.root, "alpha",
            if (show) 0f else 1f,
            if (show) 1f else 0f,
        )
        alphaAnim.duration = 300
        alphaAnim.interpolator = AccelerateDecelerateInterpolator()

        val animSet = AnimatorSet()
        // Both animators use the same 300 ms duration and interpolator, so the fade and slide
        // finish on the same frame.
        animSet.playTogether(panelAnim, alphaAnim)
        animSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                ReaderLogger.debug(logTag, "onAnimationStart")
            }

            override fun onAnimationEnd(animation: Animator) {
                ReaderLogger.debug(logTag, "onAnimationEnd")
                // panelReady turns true only after a slide-in ends, which opens keyboard handling;
                // slide-out instead finishes the page.
                if (show) panelReady = true
                if (!show) {
                    finish()
                    // Zero animations here because the slide and fade already played; a system
                    // exit animation would run on top of them.
                    overridePendingTransition(0, 0)
                }
            }

            override fun onAnimationCancel(animation: Animator) { /* no-op */ }
            override fun onAnimationRepeat(animation: Animator) { /* no-op */ }
        })
        animSet.start()
    }

    private fun slideOutPanelThenFinish(): Boolean {
        ReaderLogger.debug(logTag, "slideOutPanelThenFinishPage")
        // Returns false while the panel is not shown (before the first layout, or once a slide-out
        // has started), so a repeated close tap, back press or submit result starts no second
        // slide-out and back handling falls through to the default.
        return if (panelVisible) {
            slidePanel(false)
            true
        } else {
            false
        }
    }

    // endregion

    // region Companion

    companion object {
        /** Navigation descriptor for opening this page. */
        fun createPageConfig(): PageConfig = PageConfig(
            pageClass = FeedbackActivity::class.java,
            enterAnim = com.solviria.app.core.R.anim.core_fade_in,
            exitAnim = com.solviria.app.core.R.anim.core_fade_out,
        )
    }

    // endregion

}
