/*
 * Turns a row into a swipe-to-reveal menu: the child at index 0 is content stretched to the view's
 * width, and every other visible child is a menu item laid out beyond the content's right edge, or
 * left of x = 0 when the menu is on the left. Opening and closing only change scrollX, between 0
 * and menuWidth for a right menu or -menuWidth and 0 for a left one. On each touch,
 * dispatchTouchEvent records the down point and may close another row's menu,
 * onInterceptTouchEvent takes over once the gesture proves horizontal, and onTouchEvent drags the
 * scroll and, on release, opens or closes by fling velocity or distance. All instances share the
 * companion's openedMenu reference.
 */
package com.synerel.list.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import com.synerel.list.R
import kotlin.math.abs
import kotlin.math.max
import app.ui.adapter.SwipeListener

/**
 * 侧滑菜单
 * isOpenChoke 为 true 时：按下时若其他 item 的菜单处于开启状态，先将其关闭，本次触摸不再响应滑动
 * isOpenChoke 为 false 时：关闭其他 item 的菜单后，本次触摸仍可继续滑动
 * 设置左滑菜单 默认为左滑
 * 记录开启菜单 config
 */
class SwipeMenuView : ViewGroup{

    /**
     * Distance in pixels before a gesture's direction is decided; also the point past which the
     * parent is stopped from intercepting.
     */
    private var touchSlop: Int = 0
    private var maxFlingVelocity = 0
    /**
     * Sum of the measured widths of visible children after index 0, rebuilt on every onMeasure; it
     * bounds scrollX.
     */
    private var menuWidth: Int =0
    /**
     * Raw X of the previous move event; the gap to the current one is the drag step.
     */
    private var lastX: Float = 0f
    /**
     * Set on ACTION_DOWN in dispatchTouchEvent; both onInterceptTouchEvent and onTouchEvent
     * measure total movement from here.
     */
    private var downRawX: Float = 0f
    private var downRawY: Float = 0f
    private var pointerId =0
    /**
     * Null until movement reaches touchSlop, then true when |dx| > |dy|; reset after each release
     * handled in onTouchEvent and on each intercepted down.
     */
    private var isHorizontalScroll: Boolean?= null
    private var velocityTracker: VelocityTracker?= null
    /**
     * Set on an intercepted down and cleared on up or cancel; a down arriving while it is still
     * set is intercepted at once.
     */
    private var isTouching = false
    private val context : Context
    //动画与事件监听
    private var openAnimator: ValueAnimator? = null
    private var closeAnimator: ValueAnimator? = null
    private val animDuration =300
    private var openChokeEnabled = true
    //开启捕获事件
    private var isEnableSwipe = false
    //滑出 再次按下复位
    private var chokeActive = false
    /**
     * The child at index 0 when it is not GONE; onLayout gives menu children its height.
     */
    private var contentView: View? = null
    //菜单是否位于左侧，默认为false
    private var isEnableLeftMenu = false
    //点击菜单后是否自动关闭菜单，默认为false
    private var isClickMenuAndClose = false

    /**
     * Attributes default to swipe on, right-side menu, choke on and no close on menu click.
     */
    @JvmOverloads
    constructor(mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(mContext, attrs, defStyleAttr){
        this.context = mContext
        isEnableSwipe = true
        openChokeEnabled = true
        val array = mContext.obtainStyledAttributes(attrs, R.styleable.SwipeMenuLayout,defStyleAttr,0)
        isEnableSwipe = array.getBoolean(R.styleable.SwipeMenuLayout_isEnableSwipe,true)
        isEnableLeftMenu = array.getBoolean(R.styleable.SwipeMenuLayout_isEnableLeftMenu,false )
        openChokeEnabled = array.getBoolean(R.styleable.SwipeMenuLayout_isOpenChoke,true)
        isClickMenuAndClose = array.getBoolean(R.styleable.SwipeMenuLayout_isClickMenuAndClose,false)
        array.recycle()
        initTouchConfig()
    }

    /**
     * Lazily obtains the tracker; it is recycled when onTouchEvent handles up or cancel.
     */
    private fun addVelocityMovement(event: MotionEvent) {
        if (velocityTracker== null) velocityTracker = VelocityTracker.obtain()
        velocityTracker?.addMovement(event)
    }

    //关闭 开启动画
    private fun cancelAnimators() {
        // Both are cancelled so a new animation or a direct scrollTo is not overridden by an old
        // one.
        closeAnimator?.run { if(isRunning) cancel() }
        openAnimator?.run { if(isRunning) cancel() }
    }

    private fun initTouchConfig() {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
        // Clickable so the view keeps receiving the rest of a gesture after its down.
        isClickable = true
    }

    private fun recycleVelocityTracker() = velocityTracker?.run {
        clear()
        recycle()
        velocityTracker = null
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when(ev.action){
            // Closing another row's open menu here, with choke enabled, makes this gesture's moves
            // do nothing in onTouchEvent.
            MotionEvent.ACTION_DOWN -> {
                downRawX = ev.rawX
                downRawY = ev.rawY
                parent.requestDisallowInterceptTouchEvent(false)
                chokeActive = false
                openedMenu?.let {
                    if (it != this) {
                        it.closeMenu()
                        chokeActive = openChokeEnabled
                    }
                }
            }
            // Only when fully open: a release over the menu strip passes through to the menu
            // child, closing first if isClickMenuAndClose; a release over the content closes and
            // is consumed so the content sees no click. Example: width 1080, right menu 300, so x
            // > 780 counts as the menu.
            MotionEvent.ACTION_CANCEL,MotionEvent.ACTION_UP -> {
                isTouching = false
                if (abs(scrollX) == abs(menuWidth)) {
                    if ((isEnableLeftMenu && ev.x < menuWidth) || (!isEnableLeftMenu && ev.x > measuredWidth - menuWidth)) {
                        return  if (isClickMenuAndClose){
                            closeMenu()
                            super.dispatchTouchEvent(ev)
                        }else{
                            super.dispatchTouchEvent(ev)
                        }
                    }else {
                        closeMenu()
                        return true
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Animates scrollX back to 0; long click returns and onClose fires only when the animation
     * ends.
     */
    fun closeMenu() {
        openedMenu = null
         cancelAnimators()
         closeAnimator = ValueAnimator.ofInt(this.scrollX, 0).apply {
            addUpdateListener {
                scrollTo(it.animatedValue as Int, 0)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    enableLongClick(true)
                    swipeListener?.onClose()
                }
            })
            interpolator = AccelerateInterpolator()
            setDuration(animDuration.toLong()).start()
        }

    }

    /**
     * The target sign follows the menu side; openedMenu is set immediately, before the animation
     * finishes.
     */
    fun openMenu() {
        enableLongClick(false)
        cancelAnimators()
        openedMenu = this
         openAnimator = ValueAnimator.ofInt(this.scrollX, if (isEnableLeftMenu) -menuWidth else menuWidth).apply {
            addUpdateListener {
                scrollTo(it.animatedValue as Int, 0)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    swipeListener?.onOpen(this@SwipeMenuView)
                }
            })
            interpolator = OvershootInterpolator()
            setDuration(animDuration.toLong()).start()
         }
    }

    private var swipeListener: SwipeListener? = null

    /**
     * Jumps to 0 without animation, so no listener callback fires.
     */
    fun resetScroll() {
        if (scrollX != 0) {
            cancelAnimators()
            scrollTo(0, 0)
            openedMenu = null
        }
    }

    fun setOpenChoke(openChoke: Boolean) :SwipeMenuView{
        openChokeEnabled = openChoke
        return this
    }

    /**
     * The shared static reference is cleared so a detached open row is not kept.
     */
    override fun onDetachedFromWindow() {
        if (scrollX != 0) {
            resetScroll()
            openedMenu = null
        }
        super.onDetachedFromWindow()
    }

    private fun enableLongClick(enable: Boolean) {
        isLongClickable = enable
    }

    /**
     * Long presses are swallowed whenever the row is scrolled at all.
     */
    override fun performLongClick(): Boolean {  //菜单展开时拦截长按
        return if (scrollX != 0) true else super.performLongClick()
    }


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnableSwipe) return super.onInterceptTouchEvent(ev)
        when(ev.action){
            MotionEvent.ACTION_DOWN -> {
                if (isTouching) return true
                isTouching = true
                pointerId = ev.getPointerId(0)
                lastX = ev.rawX
                isHorizontalScroll = null
            }
            MotionEvent.ACTION_MOVE -> {
                val diffX = ev.rawX - downRawX
                val diffY = ev.rawY - downRawY
                // The direction is fixed once per gesture and not revisited.
                if (isHorizontalScroll == null && max(abs(diffX), abs(diffY)) >= touchSlop) {
                    isHorizontalScroll = abs(diffX) > abs(diffY)
                }
                // Intercepting sends cancel to the touched child and routes later moves to
                // onTouchEvent.
                if (isHorizontalScroll == true) {
                    enableLongClick(false)
                    return true
                }else if (isHorizontalScroll == false) {
                    // Vertical gestures are left to the parent, such as a scrolling list.
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }



    /**
     * Content sits at the padding origin. Right menu children follow from its right edge; left
     * ones stack leftward from x = 0, e.g. widths 150 then 100 land at -150..0 and -250..-150,
     * visible only when scrollX is negative.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, rr: Int, bb: Int) {
        val childCount = this.childCount

        var offset = 0
        var rrOffset = 0

        val mLeft = paddingLeft
        var mTop = paddingTop

        val contentHeight = if (contentView != null) contentView!!.measuredHeight else 0

        for (i in 0..<childCount) {
            val childView = getChildAt(i)
            if (childView.visibility == GONE) continue
            if (i == 0) {
                childView.layout(mLeft, mTop, mLeft + childView.measuredWidth, mTop + childView.measuredHeight)
                offset = mLeft + childView.measuredWidth
            }else {
                // Menu children take the content's height when it is positive.
                val height = if (contentHeight > 0) contentHeight else childView.measuredHeight
                if (isEnableLeftMenu) {
                    childView.layout(rrOffset - childView.measuredWidth, mTop, rrOffset, mTop+height)
                    rrOffset -= childView.measuredWidth
                }else {
                    childView.layout(offset, mTop, offset+childView.measuredWidth, mTop+height)
                    offset += childView.measuredWidth
                }
            }
        }

    }



    /**
     * Changing layoutParams.width to the width super measured before measureChild makes the
     * content fill the row.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        menuWidth = 0
        val childCount = childCount
        var mHeight = 0
        var mWidth = 0
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView.visibility== GONE)  continue
            val childParams = childView.layoutParams
            if (i == 0){
                childParams.width = measuredWidth
                contentView = childView
            }
            measureChild(childView, widthMeasureSpec, heightMeasureSpec)
            // Only when the height spec is not exact does the tallest child decide the height.
            if (mode != MeasureSpec.EXACTLY) mHeight = max(mHeight, childView.measuredHeight)
            if (i==0) {
                mWidth = childView.measuredWidth
            }else{
                menuWidth += childView.measuredWidth
            }
        }
        // Width is the content's alone, so menu children lie outside the bounds until scrolled in.
        setMeasuredDimension(mWidth, max(measuredHeight, mHeight))
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnableSwipe)return super.onTouchEvent(ev)
        addVelocityMovement(ev)
        when(ev.action){
            MotionEvent.ACTION_MOVE -> {
                // The gesture is choked: moves are ignored, though the tracker still records them.
                if (chokeActive) return true
                val newX = ev.rawX
                val moveX = ev.rawX - downRawX
                val moveY = ev.rawY - downRawY
                if (isHorizontalScroll == null && max(abs(moveX), abs(moveY)) >= touchSlop) {
                    isHorizontalScroll = abs(moveX) > abs(moveY)
                    if (isHorizontalScroll == true) enableLongClick(false)
                }
                if (isHorizontalScroll == true) {
                    // Finger movement scrolls in both directions. A positive scrollBy shifts the
                    // content left.
                    run {
                        // A leftward finger move gives a positive offset, shifting content left.
                        // Then scrollX is clamped, e.g. menuWidth 300, scrollX 280, 40 px left
                        // gives 320, clamped to 300.
                        val offset = lastX - newX
                        scrollBy(offset.toInt(),0)
                        if (isEnableLeftMenu) {
                            if (scrollX > 0) scrollTo(0, 0)
                            if (scrollX < -menuWidth) scrollTo(-menuWidth, 0)
                        } else {
                            if (scrollX < 0) scrollTo(0, 0)
                            if (scrollX > menuWidth) scrollTo(menuWidth, 0)
                        }
                        // Past the slop, the parent may no longer intercept, so the list does not
                        // take over mid-drag.
                        if (abs(offset) > touchSlop || abs(scrollX) > touchSlop) {
                            parent.requestDisallowInterceptTouchEvent(true)
                        }
                    }
                }
                lastX = ev.rawX
                return super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Unit
            else -> return super.onTouchEvent(ev)
        }
        // Velocity is in pixels per second, capped at maxFlingVelocity; the tracker is released
        // before deciding.
        velocityTracker!!.run {
            computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
            val xVelocity = getXVelocity(pointerId)
            recycleVelocityTracker()
            if (!chokeActive && isHorizontalScroll == true) {
                // A fling over 1000 px/s decides by direction: leftward opens a right menu and
                // closes a left one, rightward the reverse.
                if (abs(xVelocity) > 1000) {
                    if (xVelocity < -1000) {
                        if (!isEnableLeftMenu) openMenu() else closeMenu()
                    } else {
                        if (!isEnableLeftMenu) closeMenu() else openMenu()
                    }
                } else {
                    // Otherwise distance decides: with menuWidth 300 the threshold is 120, so
                    // |scrollX| 150 opens and 100 closes.
                    if (abs(scrollX) > menuWidth * 0.4) {
                        openMenu()
                    } else {
                        closeMenu()
                    }
                }
                isHorizontalScroll = null
                return true
            }
        }
        // Vertical, undecided or choked gestures reset the direction and get default handling.
        isHorizontalScroll = null
        return super.onTouchEvent(ev)
    }

    /**
     * Holds the row last opened; set in openMenu, cleared by closeMenu, resetScroll and detach,
     * and read on each down to close a different row.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var openedMenu: SwipeMenuView? = null
    }

}
