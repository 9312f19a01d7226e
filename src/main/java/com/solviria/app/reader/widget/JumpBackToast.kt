/*
 * A fading overlay that starts hidden and is driven by three calls that share one pending hide
 * runnable and one alpha animator. showClickable shows it at full opacity with a click action.
 * scheduleDismiss posts a runnable that, after the delay, fades alpha from 1 to 0 over 300 ms and
 * then sets it GONE. hideNow hides it at once. Each of the three first removes the runnable posted
 * last, so only the latest hide request can run.
 */
package com.solviria.app.reader.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.solviria.app.reader.R

/**
 * 回跳提示 Toast 控件
 */
class JumpBackToast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    /**
     * Holds the runnable posted last so a later call can take it off the view's message queue;
     * removing one that has already run does nothing.
     */
    private var pendingHide: Runnable? = null

    /**
     * Animates this view's own alpha by property name; the end listener puts alpha back to 1 after
     * hiding, so the next show starts opaque.
     */
    private val dismissAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
        duration = 300L
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                visibility = GONE
                alpha = 1f
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    private var rootView: View?

    init {
        LayoutInflater.from(context).inflate(R.layout.jump_back_toast, this, true)
        rootView = findViewById(R.id.root)
        // Starts hidden; showClickable is the only call here that makes it visible.
        visibility = GONE
    }

    /**
     * 安排一次自动隐藏，可配置延迟与结束回调。
     */
    fun scheduleDismiss(afterMilli: Long = 3000L, onHideComplete: (() -> Unit)? = null) {
        // Drops an earlier scheduled hide, so a repeat call restarts the countdown: with the
        // default delay, calls at 0 ms and 1000 ms start the fade at 4000 ms.
        pendingHide?.let { removeCallbacks(it) }
        val runnable = Runnable {
            // Replaces the constructor's listener, so onHideComplete runs once per finished fade.
            // hideNow and showClickable remove it before cancel(), which would otherwise end it.
            dismissAnimator.removeAllListeners()
            dismissAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.GONE
                    alpha = 1f
                    onHideComplete?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            dismissAnimator.start()
        }
        pendingHide = runnable
        postDelayed(runnable, afterMilli)
    }

    /**
     * 立即隐藏
     */
    fun hideNow(onHideComplete: (() -> Unit)? = null) {
        pendingHide?.let { removeCallbacks(it) }
        // Cancelling a running fade also fires the end listener, so listeners are removed first;
        // alpha and visibility are reset by hand below.
        dismissAnimator.removeAllListeners()
        dismissAnimator.cancel()
        alpha = 1f
        visibility = View.GONE
        onHideComplete?.invoke()
    }

    /**
     * 立即显示，并设置点击回调
     */
    fun showClickable(onClick: () -> Unit) {
        pendingHide?.let { removeCallbacks(it) }
        dismissAnimator.removeAllListeners()
        dismissAnimator.cancel()
        alpha = 1f
        visibility = View.VISIBLE
        // Each call replaces the previous click listener on the whole toast.
        setOnClickListener { onClick() }
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // The same drawable id is used for both values of isNight, so the variant comes from how
        // the context's current resources resolve it.
        rootView?.background = ContextCompat.getDrawable(context, R.drawable.bg_jump_back_toast)
    }

}
