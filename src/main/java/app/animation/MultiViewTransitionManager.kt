/*
 * Drives one show/hide progress value between 0 and 1 and pushes it to every added ViewLayer.
 * Before each new animation it asks the layers to capture their start and end values. A
 * ValueAnimator then feeds the interpolated progress to all layers on each frame. Layers should be
 * added before animateTo is called, because a layer added after the capture still holds start and
 * end values of 0.
 */
package app.animation

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import app.log.ReaderLogger

/* 可以过渡多个 View，简化逻辑 */
class MultiViewTransitionManager(initShow: Boolean = true) {
    companion object

    private val layers = mutableListOf<ViewLayer>()
    /**
     * Progress is 1 when shown and 0 when hidden. It starts at the end state chosen by initShow,
     * so no capture has run before the first animateTo.
     */
    private var currentProgress = if (initShow) 1f else 0f

    private var animator: ValueAnimator? = null

    fun addLayer(layer: ViewLayer) = apply {
        layers.add(layer)
    }

    fun animateTo(
        show: Boolean,
        duration: Long = 250,
        interpolator: TimeInterpolator = DecelerateInterpolator()
    ) {
        ReaderLogger.debug("MultiViewTransitionManager", "animateTo: show=$show")
        val targetProgress = if (show) 1f else 0f
        // While an animation toward the same target is still running, progress has not yet reached
        // it. In that case the animation is restarted from the current value rather than skipped.
        if (currentProgress == targetProgress) return
        animator?.cancel()
        // The capture runs after cancel, so each new run reads the suppliers again. Going from
        // progress 0.4 to 1, the new run covers only the remaining part of the range.
        dispatchComplete() // 动画开始前记录各步骤的起止值
        animator = ValueAnimator.ofFloat(currentProgress, targetProgress).apply {
            this.duration = duration
            this.interpolator = interpolator
            addUpdateListener {
                currentProgress = it.animatedValue as Float
                dispatchProgress(currentProgress)
            }
            start()
        }
    }

    /**
     * Only a finished show counts; a progress of 0.9 partway through an animation reports false.
     */
    val isShown get() = currentProgress >= 1f

    private fun dispatchProgress(progress: Float) {
        layers.forEach {
            it.update(progress)
        }
    }

    private fun dispatchComplete() {
        layers.forEach {
            it.capture()
        }
    }

}
