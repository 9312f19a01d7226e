/*
 * Slides a target view between the invisible, card and full-screen positions held by a
 * SlideTransitionManager, in response to vertical drags that this FrameLayout takes before its
 * children see them. ACTION_DOWN records the manager's current state. Each qualifying ACTION_MOVE
 * adds its vertical delta to a running total, and dragTransition turns that total into a pair of
 * states and a 0–1 progress that is handed to the manager. On release, flingTransition or
 * settleTransition picks a final pair and progress, and the manager animates to it.
 * setSlideTransitionManager, getCurrentScrollView and getSlideTargetView must all be supplied
 * before a drag can be handled.
 */
package com.solviria.app.page.book.detail.openlibrary.slide

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.FrameLayout
import com.solviria.app.page.book.detail.openlibrary.slide.ContainerSlideState.CARD
import com.solviria.app.page.book.detail.openlibrary.slide.ContainerSlideState.FULL_SCREEN
import com.solviria.app.page.book.detail.openlibrary.slide.ContainerSlideState.INVISIBLE
import app.log.ReaderLogger
import kotlin.math.abs

class SlideTouchLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Assigned in setSlideTransitionManager; until then dispatchTouchEvent passes every event
     * unchanged to the normal FrameLayout dispatch.
     */
    private lateinit var slideTransitionManager: SlideTransitionManager
    /**
     * Created on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL; a tracker left over from
     * a gesture that never ended is recycled at the next ACTION_DOWN.
     */
    private var velocityTracker: VelocityTracker? = null

    /**
     * Raw screen coordinates are stored, so the move deltas stay in screen space while the target
     * view is being translated.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Set by the first move that is taken as a slide; after that the horizontal-dominance check is
     * skipped, and only a gesture with this flag set is settled on release.
     */
    private var dragging = false
    /**
     * Sum of dy over the moves consumed as slides since ACTION_DOWN; a positive value means the
     * finger went down. Moves passed on to the children are not added.
     */
    private var accumulatedDrag = 0f

    /**
     * Snapshot of the manager's state at ACTION_DOWN; dragTransition measures the whole gesture
     * from this state, not from the view's current position.
     */
    private var currentState = ContainerSlideState.INVISIBLE

    /**
     * 这里是缓存的容器状态为INVISIBLE时的translationY
     */
    private var invisibleTranslationY = 0f

    /**
     * 这里是缓存的容器状态为card时的translationY
     */
    private var cardTranslationY = 0f

    /**
     * 这里是缓存的容器状态为fullScreen时的translationY
     */
    private var fullScreenTranslationY = 0f

    /**
     * When false, every event goes to the normal FrameLayout dispatch and no slide occurs.
     */
    var enableTouchSlide: Boolean = true
    /**
     * 由外部指定当前正在被操作的滚动视图
     */
    lateinit var getCurrentScrollView: () -> View?

    /**
     * 由外部指定当前需要被滑动的视图
     */
    lateinit var getSlideTargetView: () -> View

    /**
     * 快速滑动所需的速度阈值
     */
    private val flingVelocityThreshold = 1500

    /**
     * The three translations are cached once, at call time. translationOf, by contrast, asks the
     * manager on every call.
     */
    fun setSlideTransitionManager(slideManager: SlideTransitionManager) {
        this.slideTransitionManager = slideManager
        this.invisibleTranslationY = slideManager.getProperties(ContainerSlideState.INVISIBLE).translationY
        this.cardTranslationY = slideManager.getProperties(CARD).translationY
        this.fullScreenTranslationY = slideManager.getProperties(FULL_SCREEN).translationY
    }

    /**
     * 获取当前滑动视图的Y轴位置
     */
    private fun getSlideViewTranslationY(): Float {
        // getSlideTargetView is called each time, so the view it returns at that moment is the one
        // that is read.
        return getSlideTargetView().translationY
    }

    /**
     * 快速滑动时滑动到指定的位置
     */
    private fun flingTransition(): SlideDragInfo {

        val currentTranslationY = getSlideViewTranslationY()

        // A view below the card position (larger translationY) targets CARD; a view at or above
        // the card position targets FULL_SCREEN.
        val target = if (currentTranslationY > cardTranslationY) CARD else FULL_SCREEN

        val toTranslationY = translationOf(target)
        // For example, with card at 200, invisible at 1000 and the view at 500, diff is 300 and
        // the progress is 300 / 800 = 0.375.
        val diff = abs(toTranslationY - currentTranslationY)

        //固定从隐藏的位置开始过渡
        val from = ContainerSlideState.INVISIBLE

        // Progress is measured against the gap between the target and INVISIBLE, not against the
        // gap from the view's current position.
        val progress = progressBetween(target, from, diff)
        return SlideDragInfo(target, from, progress)
    }

    /**
     * Only CARD depends on the sign: a positive drag leads to INVISIBLE, and zero or negative
     * leads to FULL_SCREEN. Both other states always lead to CARD, so the result never equals
     * toState.
     */
    private fun nextStateForDrag(accumulatedDrag: Float, toState: ContainerSlideState): ContainerSlideState {
        return if (accumulatedDrag > 0f) {
            //向下滑动
            when (toState) {
                ContainerSlideState.INVISIBLE -> CARD      // case1，可以进入card状态
                CARD -> ContainerSlideState.INVISIBLE      // case2，可以进入invisible状态
                FULL_SCREEN -> CARD    // case3，可以进入card状态
            }
        } else {
            when (toState) {
                ContainerSlideState.INVISIBLE -> CARD      // case1，可以进入card状态
                CARD -> FULL_SCREEN      // case2，可以进入full_screen状态
                FULL_SCREEN -> CARD    // case3，可以进入card状态
            }
        }
    }

    /**
     * 按下后松手，吸附到最近的状态
     */
    private fun settleTransition(accumulatedDrag: Float): SlideDragInfo {
        //首先找到最近的状态
        val currentTranslationY = getSlideViewTranslationY()
        // Because the comparison is strict, ties keep the earliest state in entries order
        // (INVISIBLE, CARD, FULL_SCREEN).
        var minDiffState: ContainerSlideState = FULL_SCREEN
        var minDiff = Float.MAX_VALUE

        for (state in ContainerSlideState.entries) {
            //这里计算当前位置与各个状态之间的距离
            val diff = abs(slideTransitionManager.getProperties(state).translationY - currentTranslationY)
            if (diff < minDiff) {
                minDiffState = state
                minDiff = diff
            }
        }

        val fromState = minDiffState
        // The view's offset from its nearest state sets the direction; a positive offset means it
        // sits below that state. Only the view's position is used here, not the drag total.
        val toState = nextStateForDrag(currentTranslationY - translationOf(fromState), fromState)
        // This is the gap left between the view and toState. For example, with card at 200,
        // invisible at 1000 and the view at 250, the nearest state is CARD with minDiff 50;
        // toState is INVISIBLE, diff is 800 - 50 = 750, and the progress is 750 / 800 ≈ 0.94.
        val diff = distanceBetween(toState, fromState) - minDiff

        val progress = progressBetween(toState, fromState, diff)
        return SlideDragInfo(toState, fromState, progress)
    }

    /**
     * 按下后根据拖拽距离过度到下一个状态
     * @param accumulatedDrag 累计拖拽距离，正值表示向下
     */
    private fun dragTransition(accumulatedDrag: Float): SlideDragInfo {
        // The subtractions below are positive only when translationY falls from INVISIBLE to CARD
        // to FULL_SCREEN. A zero drag takes the upward branch, and every case there returns
        // progress 0 for it.
        if (accumulatedDrag > 0f) {
            // 往下滑动
            return when (currentState) {
                ContainerSlideState.INVISIBLE -> {
                    //当处于这个阶段（INVISIBLE）时进度始终为0
                    SlideDragInfo(ContainerSlideState.INVISIBLE, ContainerSlideState.INVISIBLE, 0f)
                }

                // 从半屏往无屏过渡
                CARD -> {
                    // Progress grows linearly with the downward drag over the card-to-invisible
                    // gap and is clamped at 1.
                    SlideDragInfo(CARD, ContainerSlideState.INVISIBLE, progressBetween(CARD, ContainerSlideState.INVISIBLE, accumulatedDrag))
                }

                FULL_SCREEN -> {
                    //这里要处理特殊情况，即从FULL_SCREEN开始过渡到CARD状态的中断，直接进入不可见过渡
                    val limit = cardTranslationY - fullScreenTranslationY
                    if (accumulatedDrag > limit) {
                        CARD to ContainerSlideState.INVISIBLE
                        // For example, with full screen at 0, card at 200 and invisible at 1000, a
                        // 300 px downward drag gives (300 - 200) / 800 = 0.125.
                        SlideDragInfo(
                            CARD,
                            ContainerSlideState.INVISIBLE,
                            progressBetween(CARD, ContainerSlideState.INVISIBLE, accumulatedDrag - limit)
                        )
                    } else {
                        SlideDragInfo(
                            FULL_SCREEN,
                            CARD,
                            progressBetween(FULL_SCREEN, CARD, accumulatedDrag)
                        )
                    }
                }
            }
        } else {
            //往上滑动
            return when (currentState) {
                ContainerSlideState.INVISIBLE -> {
                    //当处于这个阶段（INVISIBLE）时，有可能直接过渡到FULL_SCREEN状态
                    //这里要计算出INVISIBLE状态到CARD状态的距离
                    val invisibleToCard =
                        invisibleTranslationY - cardTranslationY
                    //处理特殊情况，即中断
                    if (abs(accumulatedDrag) > invisibleToCard) {
                        CARD to FULL_SCREEN
                        // For example, with invisible at 1000, card at 200 and full screen at 0, a
                        // drag of -900 gives (900 - 800) / 200 = 0.5.
                        SlideDragInfo(
                            CARD,
                            FULL_SCREEN,
                            progressBetween(CARD, FULL_SCREEN, abs(accumulatedDrag) - invisibleToCard)
                        )
                    } else {
                        //否则从INVISIBLE状态过渡到CARD状态
                        SlideDragInfo(
                            ContainerSlideState.INVISIBLE,
                            CARD,
                            progressBetween(ContainerSlideState.INVISIBLE, CARD, accumulatedDrag)
                        )
                    }
                }

                // 从半屏往全屏过渡
                CARD -> {
                    // accumulatedDrag is negative here; progressBetween uses its absolute value.
                    SlideDragInfo(CARD, FULL_SCREEN, progressBetween(CARD, FULL_SCREEN, accumulatedDrag))
                }

                FULL_SCREEN -> {
                    //当处于这个阶段（FULL_SCREEN）时进度始终为0
                    SlideDragInfo(FULL_SCREEN, FULL_SCREEN, 0f)
                }
            }
        }

    }

    /**
     * 计算当前的进度，结果限制在0到1之间
     * @param fromState 起始状态
     * @param toState 目标状态
     * @param diffWithFrom 与fromState的差值，取绝对值后使用
     */
    private fun progressBetween(
        fromState: ContainerSlideState,
        toState: ContainerSlideState,
        diffWithFrom: Float
    ): Float {
        // The result is |diffWithFrom| / distance, so the order of the two states does not matter.
        // For example, 100 px over a 400 px gap gives 0.25, and 600 px is clamped to 1.
        val distance = distanceBetween(
            fromState,
            toState
        )
        val progress = abs(diffWithFrom) / distance
        return progress.coerceIn(0f, 1f)
    }

    private fun distanceBetween(
        fromState: ContainerSlideState,
        toState: ContainerSlideState
    ): Float {
        val from = translationOf(fromState)
        val to = translationOf(toState)
        return abs(from - to)
    }

    private fun translationOf(state: ContainerSlideState): Float {
        // Reads the manager on every call, unlike the three cached fields.
        return slideTransitionManager.getProperties(state).translationY
    }

    /**
     * Working at the dispatch level lets this layout take a move before any child sees it.
     * Returning true without calling super keeps that move from the children.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        //此时Transition还没有初始化
        if (!this::slideTransitionManager.isInitialized) {
            return super.dispatchTouchEvent(ev)
        }
        if (!enableTouchSlide) {
            return super.dispatchTouchEvent(ev)
        }
        //正在动画中，不允许滑动
        if (slideTransitionManager.isAnimating()) {
            // During an animation, every event, including ACTION_DOWN, skips gesture tracking.
            return super.dispatchTouchEvent(ev)
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // ACTION_DOWN then falls through to the final super call, so the children still
                // receive the down.
                lastTouchY = ev.rawY
                lastTouchX = ev.rawX
                accumulatedDrag = 0f
                dragging = false
                currentState = slideTransitionManager.getCurrentState()
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(ev)
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val dx = ev.rawX - lastTouchX
                val dy = ev.rawY - lastTouchY
                lastTouchX = ev.rawX
                lastTouchY = ev.rawY

                // This check applies only before a slide has started: a mostly horizontal move is
                // passed on and is not counted. The last touch point has already been updated.
                if (!dragging && abs(dx) > abs(dy)) {
                    // 横向移动较多，交给上层
                    return super.dispatchTouchEvent(ev)
                }
                // canScrollVertically(-1) is true while the content can still scroll toward its
                // top; if there is no scroll view, the content counts as being at its top.
                val canScrollUp = getCurrentScrollView()?.canScrollVertically(-1) ?: false
                //滑动视图尚未到达全屏位置
                val isFullScreenScrollUp = getSlideViewTranslationY() > fullScreenTranslationY
                // A downward move slides the panel only when the content is at its top; an upward
                // move slides it only while the view is below the full-screen position. For
                // example, at full screen with the content scrolled partway, neither condition
                // holds and the content scrolls instead.
                val isContentScrollUpOrDown = when {
                    // 当前状态向下滑动
                    dy >= 0 && !canScrollUp -> {
                        true
                    }

                    // 当前状态向上滑动
                    dy <= 0 && isFullScreenScrollUp -> {
                        true
                    }

                    else -> {
                        false
                    }
                }

                if (isContentScrollUpOrDown) {
                    dragging = true

                    accumulatedDrag += dy
                    val from = dragTransition(accumulatedDrag)
                    // The manager is updated on every consumed move with a pair and progress
                    // computed from the total drag since ACTION_DOWN.
                    slideTransitionManager.snapToProgress(
                        from.from,
                        from.to,
                        from.progress
                    )
                    return true
                } else {
                    return super.dispatchTouchEvent(ev)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                velocityTracker?.addMovement(ev)
                // A unit of 1000 gives the velocity in pixels per second, the same unit as
                // flingVelocityThreshold; a positive yVelocity means downward.
                velocityTracker?.computeCurrentVelocity(1000)
                val velocityY = velocityTracker?.yVelocity ?: 0f
                velocityTracker?.recycle()
                velocityTracker = null
                // A gesture that never started a slide falls through to super on release, so the
                // children get their usual up or cancel.
                if (dragging) {
                    dragging = false
                    //拖动时抬起，判断是否发生快速滑动
                    ReaderLogger.debug(TAG, "dispatchTouchEvent ACTION_UP: quick slide velocityY=$velocityY")
                    // For example, with invisibleTranslationY at 1000, a release faster than 1500
                    // px/s downward after at least 200 px of downward drag uses flingTransition;
                    // any other release settles to the nearest state.
                    val nextTarget = if (
                        velocityY > flingVelocityThreshold && accumulatedDrag >= invisibleTranslationY * 0.2f
                    ) {
                        // 快速向下滑动，且滑动一段距离后，直接滑动到不可见状态
                        flingTransition()
                    } else {
                        // 根据视图当前位置吸附到最近的状态
                        settleTransition(accumulatedDrag)
                    }
                    slideTransitionManager.animateProgress(
                        nextTarget.from,
                        nextTarget.to,
                        nextTarget.progress
                    )
                    return true
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private const val TAG = "SlideTouchLayout"
    }

}
