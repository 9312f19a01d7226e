package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import app.reader.databinding.ReaderBookUploadBarBinding
import app.log.ReaderLogger

/**
 * Slide-in status bar that shows one of three child views (uploading, success, error) for the
 * current UploadState.
 */
class ReaderBookUploadBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    sealed class UploadState {
        /** Upload in progress with its progress value and message type. */
        data class Uploading(
            val progress: Int,
            val message: ConversionUploadMessage
        ) : UploadState() {
            /**
             * toString keeps the log output stable, and the Error variant logs only whether each
             * callback exists, not the lambdas.
             */
            override fun toString(): String =
                "UploadStateUiState.Uploading(progress=$progress, message=$message)"
        }

        /** Upload completed successfully. */
        data object Success : UploadState() {
            override fun toString(): String = "UploadStateUiState.Success"
        }

        /**
         * Upload failed and may be retried.
         *
         * @param onRetry Callback invoked when the user taps the retry button.
         * @param onClose Callback invoked when the user taps the close button while in `Error`.
         */
        data class Error(
            val onRetry: (() -> Unit)? = null,
            val onClose: (() -> Unit)? = null
        ) : UploadState() {
            /**
             * Error holds lambdas in a data class, so two Error states are equal only when they
             * hold the same lambda instances or nulls; setState relies on this check.
             */
            override fun toString(): String =
                "UploadStateUiState.Error(onRetry=${onRetry != null}, onClose=${onClose != null})"
        }

        /** Idle state - the status bar is hidden and no messages are displayed. */
        data object Idle : UploadState() {
            override fun toString(): String = "UploadStateUiState.Idle"
        }
    }

    companion object {
        private const val TAG = "ReaderBookUploadBar"
        private const val HIDE_SUCCESS_DELAY_MS = 3000L
        private const val ANIM_DURATION_MS = 300L
    }

    private val binding: ReaderBookUploadBarBinding = ReaderBookUploadBarBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    private var state: UploadState = UploadState.Idle
    private var currentView: View? = null
    private var isAnimating: Boolean = false
    private var isIconRotationRunning: Boolean = false

    /** Animation used for the rotating upload icon. */
    private var uploadIconRotateAnimation: Animation? = null

    /**
     * A single Runnable instance lets removeCallbacks cancel any pending auto-hide.
     */
    private val hideRunnable = Runnable {
        hide()
    }

    init {
        bindClicks()
    }

    /**
     * Applies background color, text color and icon for the given message type.
     */
    private fun applyMessageStyle(message: ConversionUploadMessage?) {
        when (message) {
            ConversionUploadMessage.Translation -> {
                binding.uploadActionView.root.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.reader_translation_upload_bg)
                )
                binding.uploadActionView.uploadingTv.setTextColor(
                    ContextCompat.getColor(context, R.color.reader_translation_upload_text)
                )
                binding.uploadActionView.uploadingIv.setImageResource(R.drawable.ic_translation_uploading)
                binding.uploadActionView.uploadingIv.imageTintList = null
            }

            // null covers night-mode refreshes outside the Uploading state, so the default style
            // is reapplied.
            ConversionUploadMessage.Book, ConversionUploadMessage.Pdf, null -> {
                binding.uploadActionView.root.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.reader_color_upload_state_uploading_bg)
                )
                binding.uploadActionView.uploadingTv.setTextColor(
                    ContextCompat.getColor(context, R.color.reader_color_upload_state_uploading_text_color)
                )
                binding.uploadActionView.uploadingIv.setImageResource(R.drawable.ic_book_uploading)
                binding.uploadActionView.uploadingIv.imageTintList = null
            }
        }
    }

    /** Schedules hide timer with an explicit delay. */
    private fun scheduleHide(delayMs: Long) {
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, delayMs)
    }

    /** Stops running view animator to avoid competing transitions. */
    private fun cancelViewAnimation() {
        currentView?.animate()?.cancel()
        isAnimating = false
    }

    /**
     * Builds the uploading message from string resources.
     *
     * Book and Translation append the progress percentage.
     */
    private fun buildMessageText(
        progress: Int,
        message: ConversionUploadMessage
    ): String {
        return when (message) {
            ConversionUploadMessage.Book -> {
                val progressText = context.getString(
                    com.solviria.app.resource.R.string.str_upload_in_progress
                )
                // Book shows no percentage while progress is zero or negative; Translation always
                // shows one, clamped, so 130 shows as 100%.
                if (progress <= 0) {
                    progressText
                } else {
                    "$progressText $progress%"
                }
            }

            ConversionUploadMessage.Pdf -> {
                context.getString(com.solviria.app.resource.R.string.str_pdf_convert_uploading)
            }

            ConversionUploadMessage.Translation -> {
                val loadingText = context.getString(
                    com.solviria.app.resource.R.string.str_book_translation_enabling
                )
                val clampedProgress = progress.coerceIn(0, 100)
                "$loadingText $clampedProgress%"
            }
        }
    }

    private fun bindClicks() {
        // Retry button click.
        binding.uploadProgressView.retryBtn.throttleClick {
            (state as? UploadState.Error)?.onRetry?.invoke()
        }

        // Close button click.
        binding.uploadProgressView.closeIv.throttleClick {
            // hide() resets state to Idle, so the close callback is read before hide() runs.
            val onClose = (state as? UploadState.Error)?.onClose
            hide()
            onClose?.invoke()
        }
    }

    private fun showView(view: View) {
        binding.stateContainer.visibility = View.VISIBLE
        view.visibility = View.INVISIBLE

        // Wait one frame so animation starts from correct translationY.
        view.post {
            animateIn(view)
        }
    }

    private fun animateIn(view: View) {
        // Start off-screen above the container.
        view.translationY = -view.height.toFloat()
        view.visibility = View.VISIBLE

        isAnimating = true
        view.animate()
            .translationY(0f)
            .setDuration(ANIM_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { isAnimating = false }
            .start()
    }

    private fun hideView(view: View) {
        val height = view.height.toFloat()
        isAnimating = true
        view.animate()
            .translationY(-height)
            .setDuration(ANIM_DURATION_MS)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                onViewHidden(view)
            }
            .start()
    }

    private fun onViewHidden(view: View) {
        view.visibility = View.GONE

        // Hide the container only if this was still the active view or no view is active.
        if (view === currentView || currentView == null) {
            binding.stateContainer.visibility = View.GONE
        }
        isAnimating = false
    }

    /** Starts upload icon rotation if it is not already running. */
    private fun startIconRotate() {
        // The flag stops a second rotation from starting while each Uploading progress update is
        // re-rendered.
        if (isIconRotationRunning) return
        ReaderLogger.debug(TAG, "startUploadingIconRotate")
        // Prepare rotation animation for upload icon.
        val rotate = AnimationUtils.loadAnimation(context, R.anim.rotate_forever)
        rotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                isIconRotationRunning = true
            }

            override fun onAnimationEnd(animation: Animation) {
                isIconRotationRunning = false
            }

            override fun onAnimationRepeat(animation: Animation) = Unit
        })
        uploadIconRotateAnimation = rotate
        binding.uploadActionView.uploadingIv.startAnimation(rotate)
    }

    /** Stops upload icon rotation animation safely. */
    private fun stopIconRotate() {
        if (!isIconRotationRunning) return
        ReaderLogger.debug(TAG, "stopUploadingIconRotate")
        binding.uploadActionView.uploadingIv.clearAnimation()
        uploadIconRotateAnimation = null
        isIconRotationRunning = false
    }

    private fun render(state: UploadState) {
        // Cancel any pending hide callback.
        removeCallbacks(hideRunnable)

        // Idle goes through hide(), which also stops the icon rotation and clears currentView.
        if (state == UploadState.Idle) {
            hide()
            return
        }

        if (state is UploadState.Uploading) {
            applyMessageStyle(state.message)
            binding.uploadActionView.uploadingTv.text =
                buildMessageText(state.progress, state.message)
            startIconRotate()
            // Uploading returns before the success and error branches, so it never schedules an
            // auto-hide.
            switchTo(binding.uploadActionView.root)
            return
        }

        if (state == UploadState.Success) {
            stopIconRotate()
            switchTo(binding.uploadStatusView.root)
            scheduleHide(HIDE_SUCCESS_DELAY_MS)
        } else {
            stopIconRotate()
            // Show retry/close controls for failed state.
            switchTo(binding.uploadProgressView.root)
        }
    }

    /**
     * Switches from one state view to another with a slide animation.
     *
     * - First show: slide down from top
     * - Switch: current view slides up and hides, new view slides down and shows
     * - No parent animation is applied (root stays in place)
     */
    private fun switchTo(target: View?) {
        // Skip duplicate transitions.
        if (currentView === target) return

        // A cancelled animator skips its end action, so isAnimating is cleared by hand here.
        if (isAnimating) {
            cancelViewAnimation()
        }
        val oldView = currentView
        currentView = target

        // Hide old view first with animation.
        if (oldView != null) {
            hideView(oldView)
        }

        // Show new view with animation.
        if (target != null) {
            showView(target)
        }
    }

    fun setState(newState: UploadState) {
        // Repeating the same state is ignored, so progress updates only re-render when progress or
        // message changes.
        if (state == newState) {
            ReaderLogger.debug(TAG, "State unchanged: $newState")
            return
        }
        ReaderLogger.debug(TAG, "State change: $state -> $newState")
        state = newState
        render(newState)
    }

    fun hide() {
        // Cancel pending auto-hide callback.
        removeCallbacks(hideRunnable)
        // Animate current container out and hide it after animation.
        if (currentView != null) {
            // The view is captured before currentView is set to null; with no active view left,
            // onViewHidden hides the container.
            hideView(currentView!!)
        }
        state = UploadState.Idle
        currentView = null
        // Stop upload icon animation whenever bar is hidden.
        stopIconRotate()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        ReaderLogger.debug(TAG, "onDayNightModeChange: isNight=$isNight")
        val uploadingState = state as? UploadState.Uploading
        // Colors are read again from resources so that they follow the new day or night
        // configuration.
        applyMessageStyle(uploadingState?.message)

        binding.uploadStatusView.root.setBackgroundColor(
            ContextCompat.getColor(context, R.color.reader_color_upload_state_success_bg)
        )
        binding.uploadStatusView.uploadSuccessTv.setTextColor(
            ContextCompat.getColor(context, R.color.reader_color_upload_state_success_text_color)
        )

        binding.uploadProgressView.root.setBackgroundColor(
            ContextCompat.getColor(context, R.color.reader_color_upload_state_failed_bg)
        )
        binding.uploadProgressView.uploadFailedTv.setTextColor(
            ContextCompat.getColor(context, R.color.reader_color_upload_state_failed_text_color)
        )
        binding.uploadProgressView.uploadFailedIv.setImageResource(R.drawable.ic_error_close)
    }
}
