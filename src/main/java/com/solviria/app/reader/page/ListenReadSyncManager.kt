/*
 * Keeps a reader page in step with text-to-speech playback by tracking whether the view is
 * "following" the spoken position and scrolling the page to it when allowed. Playback updates
 * arrive through onTtsLocatorUpdated and onTtsStateChanged, user touches and scrolls feed an
 * intervention state machine (IDLE, INTERACTING, PROTECTING), and lifecycle callbacks re-check
 * visibility after resume. Scroll targets go out on locatorEvents and the following flag is
 * written through updateFollowing. bind must run first, because every visibility check and
 * launched coroutine needs the navigator and scope it sets.
 */
package com.solviria.app.reader.page

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.log.ReaderLogger
import app.playback.state.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator

/**
 * 听读同步管理器：根据 TTS 播放位置与用户干预状态维护跟随状态，并在需要时触发自动滚动。
 */
class ListenReadSyncManager(
    private val followAttachedPlayback: Boolean = false,
    private val onFollowingChanged: (Boolean?) -> Unit = { saveFollowing(it) },
) : DefaultLifecycleObserver {

    // Set by bind and cleared in onDestroy; while either is null, visibility checks return early
    // and scope?.launch starts nothing.
    private var navigator: ReaderNavigator? = null
    private var scope: CoroutineScope? = null

    // Latest spoken position; later checks compare against it to drop results that went stale
    // while a suspend call ran.
    private var currentLocator: Locator? = null
    // Last position confirmed visible, used to keep following while the reader still shows that
    // page.
    private var lastFollowedLocator: Locator? = null
    // Auto-scroll target held back while intervention was not IDLE; replayed when the state
    // returns to IDLE.
    private var pendingAutoScrollLocator: Locator? = null
    private var isResumed = false
    private var explicitPlayback = false
    // Set when playback completes in the background while following; onResume consumes it to
    // scroll to the final position.
    private var pendingFollow = false
    // Last "state|reason" pair logged as blocked, so repeated identical blocks log only once.
    private var lastBlockedReason: String? = null
    private var lastResumeElapsedMs = 0L
    private var protectionJob: Job? = null
    private var scrollSettleJob: Job? = null
    private var ttsLocatorJob: Job? = null
    private var checkJob: Job? = null

    // With one extra buffer slot, an emit does not suspend while a single event waits for a slow
    // collector.
    private val mutableLocators = MutableSharedFlow<Locator>(
        extraBufferCapacity = 1,
    )
    val locatorEvents = mutableLocators.asSharedFlow()

    private var ttsState: PlaybackState? = null
    private var interventionState = InterventionState.IDLE
    private val followingState = MutableStateFlow<Boolean?>(null)
    // True only when followingState is false, and it collects from construction onward without any
    // lifecycle.
    val followingStateFlow: StateFlow<Boolean> = followingState
        .map { it == false }   // null 和 true 都映射为 false
        .stateIn(
            CoroutineScope(Dispatchers.Unconfined),
            SharingStarted.Eagerly,
            false
        )

    private val interventionSources = mutableSetOf<InterventionSource>()

    // Runs only when a target is pending and a position is known; it replays the scroll to the
    // current position, not the stored one, and only if still following and that position is
    // off-screen.
    private fun resumePendingAutoScroll() {
        pendingAutoScrollLocator ?: return
        val locator = currentLocator ?: return
        pendingAutoScrollLocator = null
        scope?.launch {
            if (followingState.value != true) return@launch
            val navigator = navigator ?: return@launch
            if (!navigator.isLocatorVisible(locator)) {
                tryAutoScroll(locator, "Pending intervention ended")
            }
        }
    }

    // Any non-true value drops a pending scroll even when the value is unchanged; the callback
    // fires only on a real change.
    private fun updateFollowing(following: Boolean?, reason: String) {
        if (following != true) {
            pendingAutoScrollLocator = null
        }
        if (followingState.value == following) return
        ReaderLogger.debug(TAG, "FollowingState: ${followingState.value} -> $following ($reason)")
        followingState.value = following
        onFollowingChanged(following)
    }

    // Each call restarts the 3000 ms window, so a scroll at t=0 and another at t=2000 keep
    // PROTECTING until t=5000.
    private fun startProtectionTimer() {
        transitionTo(InterventionState.PROTECTING)
        protectionJob?.cancel()
        protectionJob = scope?.launch {
            delay(3000)
            transitionTo(InterventionState.IDLE)
        }
    }

    // Blocked attempts while intervening are stored for later; if the navigator refuses the
    // scroll, following turns false. With no navigator bound, the locator is still emitted.
    private suspend fun tryAutoScroll(locator: Locator, reason: String) {
        if (interventionState != InterventionState.IDLE) {
            pendingAutoScrollLocator = locator
            val blockedReason = "$interventionState|$reason"
            if (lastBlockedReason != blockedReason) {
                lastBlockedReason = blockedReason
                ReaderLogger.debug(
                    TAG,
                    "AutoScroll blocked: $reason, intervention=$interventionState, href=${locator.href}"
                )
            }
            return
        }
        val navigator = navigator
        if (navigator != null && !navigator.scrollToLocator(locator)) {
            ReaderLogger.debug(TAG, "AutoScroll blocked by navigator: $reason, href=${locator.href}")
            updateFollowing(false, "AutoScroll blocked by navigator")
            return
        }
        pendingAutoScrollLocator = null
        lastBlockedReason = null
        ReaderLogger.debug(TAG, "AutoScroll: $reason, href=${locator.href}")
        mutableLocators.emit(locator)
        updateFollowing(true, "AutoScroll Success")
    }

    // Cases are tried in order: comfort-zone scroll while following and idle, re-scroll when
    // following but off-screen, catch-up when not following but visible, the first decision from
    // null, and finally a resume when the last followed page is still on screen.
    private suspend fun updateFollowingForLocator(locator: Locator) {
        val navigator = navigator ?: return
        val visible = navigator.isLocatorVisible(locator)
        // 校验期间播放位置已更新时丢弃过期结果
        if (currentLocator != locator) return
        if (visible) {
            lastFollowedLocator = locator
            pendingAutoScrollLocator = null
        }

        val wasFollowing = followingState.value

        if (wasFollowing == true && interventionState == InterventionState.IDLE &&
            this.navigator?.scrollTtsLocatorIntoComfortZone(locator) == true
        ) {
            updateFollowing(true, "TTS comfort-zone scroll")
            return
        }

        if (wasFollowing == true && !visible) {
            Log.d("TTS_DEBUG", "onTtsLocatorUpdated: FOLLOWING->NOT_VISIBLE, interventionState=$interventionState, text=${locator.text.highlight?.take(15)}")
            tryAutoScroll(locator, "Progress moved out")
            return
        }
        if (wasFollowing == false && visible && interventionState == InterventionState.IDLE) {
            Log.d("TTS_DEBUG", "onTtsLocatorUpdated: CAUGHT_UP, interventionState=$interventionState, text=${locator.text.highlight?.take(15)}")
            updateFollowing(true, "Progress caught up")
            return
        }
        if (wasFollowing == null) {
            updateFollowing(visible, "Initial state")
            return
        }
        if (wasFollowing == false && !visible) {
            val lastFollowed = lastFollowedLocator ?: return
            if (this.navigator?.isLocatorVisible(lastFollowed) == true) {
                updateFollowing(true, "On last followed page")
                tryAutoScroll(locator, "Resume from followed page")
            }
        }
    }

    // Entering IDLE clears the blocked-log key and replays any held-back auto-scroll.
    private fun transitionTo(newState: InterventionState) {
        if (interventionState != newState) {
            ReaderLogger.debug(TAG, "InterventionState: $interventionState -> $newState")
            interventionState = newState
            if (newState == InterventionState.IDLE) {
                lastBlockedReason = null
                resumePendingAutoScroll()
            }
        }
    }

    // Any active source means INTERACTING; when the last one is removed while INTERACTING, the 3 s
    // protection starts. A removal while PROTECTING or IDLE changes nothing.
    private fun updateInterventionFromSources() {
        if (interventionSources.isNotEmpty()) {
            protectionJob?.cancel()
            transitionTo(InterventionState.INTERACTING)
        } else if (interventionState == InterventionState.INTERACTING) {
            // 用户刚离开屏幕，进入保护期
            startProtectionTimer()
        }
    }

    // A repeated locator is skipped unless viewport checks are deferred and no live job exists,
    // for example after onStop or Stopped set the job to null.
    suspend fun onTtsLocatorUpdated(locator: Locator) {
        val deferredViewportChecks = navigator?.hasDeferredViewportChecks() == true
        if (currentLocator == locator) {
            if (!deferredViewportChecks || ttsLocatorJob?.isCancelled == false) return
        }
        currentLocator = locator
        // 视口检查需延后时，在协程中异步更新跟随状态
        if (!deferredViewportChecks) {
            updateFollowingForLocator(locator)
            return
        }
        // Only the newest deferred check may run; an older one is cancelled so it cannot overwrite
        // the result.
        ttsLocatorJob?.cancel()
        ttsLocatorJob = scope?.launch {
            updateFollowingForLocator(locator)
        }
    }

    fun onTtsStateChanged(state: PlaybackState) {
        if (ttsState == state) return
        val previousState = ttsState
        ReaderLogger.debug(TAG, "onTtsStateChanged: $ttsState -> $state")
        ttsState = state
        when (state) {
            PlaybackState.Completed -> {
                // 在后台播放完成且处于跟随状态时，记录待恢复后补跳到最终位置
                val shouldKeepFinalLocator = !isResumed &&
                    followingState.value == true &&
                    currentLocator != null
                pendingFollow = shouldKeepFinalLocator
                ReaderLogger.debug(TAG, "TTS Completed: keep final locator, pendingFollow=$shouldKeepFinalLocator")
            }

            PlaybackState.Stopped -> {
                ttsLocatorJob?.cancel()
                ttsLocatorJob = null
                checkJob?.cancel()
                checkJob = null
                // Playback started from an explicit locator keeps its preset following state and
                // flags; only the position is dropped.
                if (explicitPlayback) {
                    currentLocator = null
                    return
                }
                ReaderLogger.debug(TAG, "TTS Stopped: reset all")
                currentLocator = null
                pendingFollow = false
                lastFollowedLocator = null
                pendingAutoScrollLocator = null
                updateFollowing(null, "Stopped")
                transitionTo(InterventionState.IDLE)
                protectionJob?.cancel()
                lastBlockedReason = null
            }

            PlaybackState.Playing -> {
                when {
                    explicitPlayback -> {
                        explicitPlayback = false
                    }
                    else -> {
                        // A null previous state means the first observed state is Playing, so the
                        // manager attached to playback already under way and takes
                        // followAttachedPlayback as the start value.
                        if (previousState == null) {
                            updateFollowing(followAttachedPlayback, "Attached to active playback")
                        }
                    }
                }
            }

            else -> Unit
        }
    }

    // Emits even during intervention, and cancels the settle job so a late scroll check cannot set
    // following back to false.
    suspend fun returnToPosition() {
        val locator = currentLocator ?: return
        ReaderLogger.debug(TAG, "Manual return: href=${locator.href}")
        scrollSettleJob?.cancel()
        scrollSettleJob = null
        mutableLocators.emit(locator)
        updateFollowing(true, "Manual return")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        ReaderLogger.debug(TAG, "onDestroy")
        protectionJob?.cancel()
        scrollSettleJob?.cancel()
        scrollSettleJob = null
        ttsLocatorJob?.cancel()
        ttsLocatorJob = null
        checkJob?.cancel()
        checkJob = null
        pendingAutoScrollLocator = null
        navigator = null
        scope = null
    }

    override fun onPause(owner: LifecycleOwner) {
        isResumed = false
    }

    // Returning with no active sources ends INTERACTING at once, while PROTECTING keeps its timer
    // running.
    override fun onResume(owner: LifecycleOwner) {
        isResumed = true
        lastResumeElapsedMs = SystemClock.elapsedRealtime()

        if (interventionSources.isEmpty()) {
            if (interventionState == InterventionState.INTERACTING) {
                transitionTo(InterventionState.IDLE)
                protectionJob?.cancel()
            } else if (interventionState == InterventionState.PROTECTING) {
                ReaderLogger.debug(TAG, "onResume: keep navigation protection during manual jump")
            }
        }

        val deferredViewportChecks = navigator?.hasDeferredViewportChecks() == true
        if (deferredViewportChecks) {
            checkJob?.cancel()
        }
        // Waits 500 ms before checking visibility; the job is kept in checkJob only with deferred
        // checks, so a later resume or onStop can cancel it only in that case.
        val resumeCheckJob = owner.lifecycleScope.launch {
            delay(500)
            val locator = currentLocator ?: return@launch
            val nav = navigator ?: return@launch
            val visible = nav.isLocatorVisible(locator)
            // 校验期间播放位置已更新时丢弃过期结果
            if (currentLocator != locator) return@launch
            if (visible) {
                lastFollowedLocator = locator
                pendingAutoScrollLocator = null
                pendingFollow = false
                updateFollowing(true, "Resume playback locator visible")
                return@launch
            }
            if (pendingFollow) {
                pendingFollow = false
                tryAutoScroll(locator, "Completed playback resume catch up")
            } else if (followingState.value == true) {
                tryAutoScroll(locator, "Resume catch up")
            } else if (followingState.value == null) {
                // This branch is reached only when the position is not visible, so it sets
                // following to false.
                updateFollowing(visible, "Resume init")
            }
        }
        if (deferredViewportChecks) {
            checkJob = resumeCheckJob
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Setting ttsLocatorJob to null lets the next update for the same locator run again.
        ttsLocatorJob?.cancel()
        ttsLocatorJob = null
        checkJob?.cancel()
        checkJob = null
    }

    // The manager observes the owner's lifecycle and launches work in its lifecycleScope, so that
    // work is cancelled when the owner is destroyed.
    fun bind(lifecycleOwner: LifecycleOwner, delegate: ReaderNavigator) {
        ReaderLogger.debug(TAG, "bind: deferredViewportChecks=${delegate.hasDeferredViewportChecks()}")
        this.navigator = delegate
        this.scope = lifecycleOwner.lifecycleScope
        lifecycleOwner.lifecycle.addObserver(this)
    }

    // Unlike tryAutoScroll, this ignores the intervention state and does not ask the navigator to
    // scroll; it only emits when following and the position is off-screen.
    suspend fun catchUpToPlaybackPosition() {
        val locator = currentLocator ?: return
        if (followingState.value != true) return
        val navigator = navigator ?: return
        if (navigator.isLocatorVisible(locator)) return
        ReaderLogger.debug(TAG, "Catch up after intervention: href=${locator.href}")
        mutableLocators.emit(locator)
        updateFollowing(true, "Catch up after intervention")
    }

    // Adding a source already present or removing an absent one leaves the set unchanged, but the
    // state machine is still re-evaluated.
    fun updateInterventionSource(source: InterventionSource, isActive: Boolean) {
        val old = interventionSources.toSet()
        if (isActive) interventionSources.add(source) else interventionSources.remove(source)
        val new = interventionSources.toSet()

        if (old != new) {
            ReaderLogger.debug(TAG, "Intervention sources: $old -> $new (trigger=$source, isActive=$isActive)")
        }
        updateInterventionFromSources()
    }

    // 从指定位置开始播放时预设为跟随状态
    fun playFromExplicitLocator() {
        explicitPlayback = true
        updateFollowing(true, "Play from explicit locator")
    }

    // 手动跳转离开播放位置时标记为未跟随
    fun markManualJumpAway(reason: String) {
        if (currentLocator == null) {
            ReaderLogger.debug(TAG, "markManualJumpAwayFromPlayback ignored: currentLocator is null")
            return
        }
        updateFollowing(false, reason)
    }

    /**
     * 用户滚动内容后进入保护期，滚动停止后重新判断跟随状态。
     */
    /** The user scrolled the page ([reason] says how); same as [onContentScrolled]. */
    fun onUserScroll(reason: String) {
        ReaderLogger.debug(TAG, "onUserScroll: $reason")
        onContentScrolled()
    }

    fun onContentScrolled() {
        if (currentLocator == null) {
            ReaderLogger.warn( TAG, "onContentScrolled: currentLocator is null" )
            return
        }
        // Scrolls within 800 ms of resume are ignored: resuming at 10,000 ms drops a scroll at
        // 10,500 and handles one at 10,900.
        if (SystemClock.elapsedRealtime() - lastResumeElapsedMs < YIELD_AFTER_RESUME_MS) {
            return
        }
        // 无干预状态时不处理滚动
        if (interventionState == InterventionState.IDLE) return

        // Without active sources, such as an inertial scroll, the scroll itself restarts the
        // protection window.
        if (interventionSources.isEmpty()) startProtectionTimer()
        scrollSettleJob?.cancel()
        // Each scroll cancels the previous check, so scrolls every 100 ms are judged once, 300 ms
        // after the last one.
        scrollSettleJob = scope?.launch {
            delay(SCROLL_SETTLE_MS)
            val locator = currentLocator ?: return@launch
            if (interventionState == InterventionState.IDLE) return@launch
            val visible = navigator?.isLocatorVisible(locator) == true
            if (visible) {
                updateFollowing(true, "User scrolled settled")
                return@launch
            }
            // 进度点不在视口内时，仍停留在上次跟随的页面则保持跟随，否则标记为未跟随
            val lastFollowed = lastFollowedLocator
            val onLastFollowedPage = lastFollowed != null &&
                navigator?.isLocatorVisible(lastFollowed) == true
            updateFollowing(
                onLastFollowedPage,
                if (onLastFollowedPage) "Still on last followed page" else "User scrolled settled"
            )
        }
    }

    companion object {
        private const val SCROLL_SETTLE_MS = 300L
        /** 恢复后的短时间内忽略滚动事件。 */
        private const val YIELD_AFTER_RESUME_MS = 800L
        private const val TAG = "ListenReadSyncManager"

        /**
         * Default following callback, which passes the value, null included, to the media service.
         */
        private fun saveFollowing(following: Boolean?) {
            ReaderRepository.mediaService.updateIsFollowing(following)
        }
    }
}
