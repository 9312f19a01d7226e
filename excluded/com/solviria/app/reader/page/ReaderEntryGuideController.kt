/*
 * Shows a multi-step guide overlay over three reader entry views when an eligibility flow allows
 * it and the window has focus. The guide is removed on ineligibility, back press, completion,
 * cancellation or lifecycle end. bind reads a stored shown flag, then hands the show and remove
 * callbacks to observeReaderEntryGuide, which collects eligibility while RESUMED. The overlay and
 * armed fields are shared by the polling loop, the overlay callbacks and removal.
 */
package com.solviria.app.reader.page

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.log.ReaderLogger
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.widget.ReaderGuideOverlay
import com.solviria.app.reader.widget.ReaderGuideState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 阅读入口引导的生命周期编排器。
 *
 * [showEntryGuideWhenReady] 每 250ms 检查一次 `source.hasWindowFocus()`，
 * 三个目标入口均可见且有尺寸后才展示引导弹层。
 */
class ReaderEntryGuideController(
    private val source: ViewGroup,
    private val overlayParent: ViewGroup,
    private val state: ReaderGuideState,
    private val expandMenuAndGetTargets: () -> List<View>,
    private val onGuideReleased: () -> Unit,
    private val onCompleted: () -> Unit,
) {

    private var overlay: ReaderGuideOverlay? = null

    private var bindJob: Job? = null

    /**
     * Set the first time the poll sees window focus, even before the targets qualify, so isActive
     * and onGuideReleased also cover the menu opened by expandMenuAndGetTargets.
     */
    private var armed = false

    fun bind(owner: LifecycleOwner, eligible: Flow<Boolean>) {
        // A second call does nothing while bindJob is set, and unbind cancels the job without
        // clearing it.
        if (bindJob != null) return
        bindJob = owner.lifecycleScope.launch {
            val seen = try {
                ReaderPreference.isEntryGuideShown()
            } catch (e: CancellationException) {
                // Rethrown so cancellation from unbind or the lifecycle ends the coroutine instead
                // of being logged as a read failure.
                throw e
            } catch (e: Exception) {
                ReaderLogger.warn("ReaderEntryGuideController", "阅读入口引导状态读取失败，本次暂缓展示", e)
                return@launch
            }
            if (seen || state.isEnded()) return@launch
            observeReaderEntryGuide(
                owner,
                eligible,
                state,
                ::showEntryGuideWhenReady,
                ::removeEntryGuide,
            )
        }
    }

    fun unbind() {
        bindJob?.cancel()
        removeEntryGuide()
    }

    fun onBackPressed(): Boolean {
        if (!isActive()) return false
        state.cancel()
        ReaderLogger.info("ReaderEntryGuideController", "阅读入口引导取消：返回键")
        removeEntryGuide()
        return true
    }

    fun isActive(): Boolean = armed || overlay != null

    fun hideOverlay() {
        overlay?.hide()
    }

    private suspend fun showEntryGuideWhenReady(): Boolean {
        // Stops when the state ends elsewhere or an overlay already exists. Cancellation from
        // collectLatest lands in delay.
        while (!state.isEnded() && overlay == null) {
            if (source.hasWindowFocus()) {
                armed = true
                val targets = expandMenuAndGetTargets()
                // For example, two returned views, or one with width 0, means another 250ms wait
                // and another expansion.
                if (targets.size == 3 && targets.all { it.isShown && it.width > 0 && it.height > 0 }) {
                    showGuide(targets)
                    return true
                }
            }
            delay(250L)
        }
        return overlay != null
    }

    private fun showGuide(targets: List<View>) {
        val guideOverlay = ReaderGuideOverlay(
            source.context,
            source,
            targets,
            ::onGuideAdvance,
            ::onGuideCancelled,
        )
        overlay = guideOverlay
        // -1 is MATCH_PARENT for both dimensions.
        overlayParent.addView(guideOverlay, ViewGroup.LayoutParams(-1, -1))
        guideOverlay.showStep(state.currentStep())
        ReaderLogger.info("ReaderEntryGuideController", "展示阅读入口引导：${state.currentStep()}")
    }

    private fun onGuideAdvance() {
        // A false result leaves the overlay on its current step.
        if (state.advance(SystemClock.elapsedRealtime())) {
            if (state.isCompleted()) {
                ReaderLogger.info("ReaderEntryGuideController", "阅读入口引导完成")
                // Runs before removeEntryGuide, so completion is reported before onGuideReleased.
                onCompleted()
                removeEntryGuide()
            } else {
                ReaderLogger.info("ReaderEntryGuideController", "阅读入口引导步骤：${state.currentStep()}")
                overlay?.showStep(state.currentStep())
            }
        }
    }

    private fun onGuideCancelled() {
        state.cancel()
        ReaderLogger.info("ReaderEntryGuideController", "阅读入口引导取消：目标入口不可见")
        removeEntryGuide()
    }

    private fun removeEntryGuide() {
        overlay?.let { guideOverlay ->
            ReaderLogger.debug("ReaderEntryGuideController", "移除阅读入口引导：ended=${state.isEnded()}")
            (guideOverlay.parent as? ViewGroup)?.removeView(guideOverlay)
        }
        // The overlay is always cleared, but the release callback needs armed. Repeated removals
        // from unbind, finally and ineligibility therefore call onGuideReleased at most once per
        // arming.
        overlay = null
        if (armed) {
            armed = false
            onGuideReleased()
        }
    }
}

internal suspend fun observeReaderEntryGuide(
    owner: LifecycleOwner,
    eligible: Flow<Boolean>,
    state: ReaderGuideState,
    showWhenReady: suspend () -> Boolean,
    remove: () -> Unit,
) {
    // Survives lifecycle restarts so a guide shown once is still dismissed later.
    var displayed = false
    try {
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // collectLatest cancels an unfinished showWhenReady poll when eligibility changes. A
            // true followed by false stops polling and removes the guide.
            eligible.distinctUntilChanged().collectLatest { isEligible ->
                if (!isEligible) {
                    // dismiss runs only if an earlier collection displayed a guide and
                    // state.isShown is now false.
                    if (displayed && !state.isShown) state.dismiss()
                    remove()
                    return@collectLatest
                }

                if (!state.isShown) {
                    // The `|| displayed` keeps true once set, so a later false return does not
                    // reset it.
                    displayed = showWhenReady() || displayed
                }
            }
        }
    } finally {
        // Also removes when repeatOnLifecycle returns after the owner is destroyed or the
        // coroutine is cancelled.
        remove()
    }
}
