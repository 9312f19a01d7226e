/*
 * A horizontal slider view that picks an integer from startValue to endValue in interval-sized
 * steps. It draws a rounded track, a progress bar up to a round thumb, a label near each end and
 * the current value inside the thumb. Every input (XML attributes, setters, touch drags, D-pad
 * keys, accessibility actions) passes through snapToStep or valueFromTouch. These share maxStep
 * and the effective track bounds to map between step indexes and x positions. Drawing sizes reach
 * their px fields only in onSizeChanged. Drags report onValueChanged on each new step and
 * onValueChangeFinished once on release, with optional vibration.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.solviria.app.core.utils.VibrationHelper
import com.solviria.app.reader.R
import app.log.ReaderLogger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The init block sits after every field initializer because Kotlin runs initializers and init
 * blocks in textual order, so the Paint objects already exist when initPaints configures them.
 */
class FontSliderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    /**
     * During a drag onValueChanged fires on each newly reached step and onValueChangeFinished once
     * on release; for key and accessibility changes both fire back to back.
     */
    interface OnValueChangeListener {
        fun onValueChanged(value: Int)
        fun onValueChangeFinished(value: Int)
    }

    /**
     * readAttributes overwrites these from XML and setRange replaces them at runtime; setRange and
     * setCurrentValue snap currentValue onto a step, while readAttributes stores the XML value as
     * read.
     */
    private var startValue = 0
    private var endValue = 100
    private var interval = 1
    private var currentValue = 50

    /**
     * When true, a drag vibrates on each newly reached step and once more on release.
     */
    var vibrateEnabled = true

    // 基础X轴配置
    private var trackHeight = 100f // 进度条高度
    private var thumbRadius = 30f // 滑块半径
    private var textMargin = 30f // 两边文本中心距视图边缘的距离

    // 文字部分
    private var leftText: String = ""
    private var rightText: String = ""
    /**
     * readAttributes replaces these with its own fallbacks of 30 for the side labels and 40 for
     * the thumb text; onMeasure also uses these sizes for the content height.
     */
    private var leftTextSize = 14f
    private var rightTextSize = 14f
    private var thumbTextSize = 12f

    /**
     * Colors read from attributes are replaced in init by applyColorResources, so the color
     * resources win unless a setter runs afterwards.
     */
    private var leftTextColor: Int = Color.BLACK
    private var rightTextColor: Int = Color.BLACK
    private var thumbTextColor: Int = Color.WHITE

    // 画笔与颜色
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var trackColor: Int = Color.GRAY
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progressColor: Int = Color.BLUE
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var thumbColor = Color.WHITE

    /**
     * One paint draws both side labels; onDraw resets its color and size before each label.
     */
    private val leftTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 绘制用尺寸，在 onSizeChanged 中同步
    private var trackStrokeHeight = 0f
    /**
     * Copy of thumbRadius made in onSizeChanged; before the first size change it is 0, so the
     * effective track spans the full width and the thumb hit area shrinks to a point.
     */
    private var thumbRadiusPx = 0f
    private var textMarginPx = 0f

    // 拖动状态
    private var isDragging = false
    private var lastTouchX = 0f

    // 震动相关
    private var lastVibrateValue = 50

    private var valueChangeListener: OnValueChangeListener? = null
    /**
     * Optional formatter for the thumb text; when null, onDraw shows the plain integer.
     */
    private var formatCallback: ((Int) -> String)? = null

    /**
     * The usable track runs from thumbRadiusPx to width minus thumbRadiusPx, so the thumb circle
     * stays fully inside the view at both ends of the range.
     */
    private val effectiveTrackStartX: Float
        get() = thumbRadiusPx

    /**
     * Coerced to at least the start, so a view narrower than two radii yields a zero-length track
     * rather than an inverted one.
     */
    private val effectiveTrackEndX: Float
        get() = (width - thumbRadiusPx).coerceAtLeast(effectiveTrackStartX)

    /**
     * At least 1, so valueFromTouch never divides by zero; for width 400 and radius 30 it is 370 -
     * 30 = 340.
     */
    private val effectiveTrackWidth: Float
        get() = (effectiveTrackEndX - effectiveTrackStartX).coerceAtLeast(1f)

    /**
     * Step count rounded to the nearest integer: start 12, end 30, interval 2 gives 9, while
     * interval 4 gives 4.5, which rounds to 5, so the last step lands past endValue and is clamped
     * back to it.
     */
    private val maxStep: Int
        get() = if (interval > 0 && endValue > startValue) {
            ((endValue - startValue).toFloat() / interval).roundToInt().coerceAtLeast(0)
        } else {
            // A non-positive interval or an empty or reversed range gives 0 steps, which collapses
            // snapping, touch mapping and thumb placement to startValue.
            0
        }

    fun getCurrentValue(): Int = currentValue

    /**
     * Snaps the value, redraws and announces a content change, but, unlike key, touch and
     * accessibility changes, calls no listener method.
     */
    fun setCurrentValue(value: Int) {
        val snappedValue = snapToStep(value)
        if (snappedValue != currentValue) {
            currentValue = snappedValue
            invalidate()
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        }
    }

    /**
     * Half of ascent plus descent, negative for typical fonts; subtracting it from a center y
     * gives a vertically centered baseline: ascent -30 and descent 8 give -11, so the baseline
     * sits 11 px below center.
     */
    private fun textCenterOffset(paint: Paint): Float {
        val fm = paint.fontMetrics
        return (fm.ascent + fm.descent) / 2
    }

    /**
     * Uses a fresh Paint with the default typeface, so onMeasure sizes text independently of the
     * draw paints.
     */
    private fun textHeight(textSize: Float): Float {
        val paint = Paint()
        paint.textSize = textSize
        val fontMetrics = paint.fontMetrics
        return fontMetrics.descent - fontMetrics.ascent
    }

    /**
     * The side labels default to the start and end values as strings when their attributes are
     * absent, and the TypedArray is recycled in finally even if a read throws.
     */
    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.FontSliderView, 0, 0)
        try {
            startValue = typedArray.getInt(R.styleable.FontSliderView_startValue, 0)
            endValue = typedArray.getInt(R.styleable.FontSliderView_endValue, 100)
            interval = typedArray.getInt(R.styleable.FontSliderView_interval, 1)
            currentValue = typedArray.getInt(R.styleable.FontSliderView_currentValue, 50)
            vibrateEnabled = typedArray.getBoolean(R.styleable.FontSliderView_vibrateEnabled, true)

            // 读取左右文本
            leftText = typedArray.getString(R.styleable.FontSliderView_leftText)
                ?: startValue.toString()
            rightText = typedArray.getString(R.styleable.FontSliderView_rightText)
                ?: endValue.toString()
            // 文字属性
            leftTextSize = typedArray.getDimension(
                R.styleable.FontSliderView_leftTextSize,
                30f
            )
            rightTextSize = typedArray.getDimension(
                R.styleable.FontSliderView_rightTextSize,
                30f
            )
            leftTextColor = typedArray.getColor(
                R.styleable.FontSliderView_leftTextColor,
                Color.BLACK
            )
            rightTextColor = typedArray.getColor(
                R.styleable.FontSliderView_rightTextColor,
                Color.BLACK
            )
            thumbTextSize = typedArray.getDimension(
                R.styleable.FontSliderView_thumbTextSize,
                40f
            )
            thumbTextColor = typedArray.getColor(
                R.styleable.FontSliderView_thumbTextColor,
                Color.WHITE
            )

            // 几何图形属性
            trackHeight = typedArray.getDimension(
                R.styleable.FontSliderView_trackHeight,
                100f
            )
            thumbRadius = typedArray.getDimension(
                R.styleable.FontSliderView_thumbRadius,
                30f
            )
            // 边距
            textMargin = typedArray.getDimension(
                R.styleable.FontSliderView_textMargin,
                30f
            )

            trackColor = typedArray.getColor(R.styleable.FontSliderView_trackColor, Color.GRAY)
            progressColor =
                typedArray.getColor(R.styleable.FontSliderView_progressColor, Color.BLUE)
            thumbColor = typedArray.getColor(R.styleable.FontSliderView_thumbColor, Color.WHITE)

        } finally {
            typedArray.recycle()
        }
    }

    /**
     * Center alignment makes the x passed to drawText the label's center; the colors set here come
     * from field defaults and are replaced later in init.
     */
    private fun initPaints() {
        trackPaint.style = Paint.Style.FILL
        trackPaint.color = trackColor

        progressPaint.style = Paint.Style.FILL
        progressPaint.color = progressColor

        thumbPaint.style = Paint.Style.FILL
        thumbPaint.color = thumbColor

        leftTextPaint.style = Paint.Style.FILL
        leftTextPaint.textAlign = Paint.Align.CENTER
        leftTextPaint.color = leftTextColor

        thumbTextPaint.style = Paint.Style.FILL
        thumbTextPaint.textAlign = Paint.Align.CENTER
        thumbTextPaint.color = thumbTextColor
    }

    /**
     * Circle test of radius thumbRadiusPx around the thumb center at mid-height, compared on
     * squared distances to avoid a square root.
     */
    private fun isThumbHit(x: Float, y: Float): Boolean {
        val cy = height / 2f
        val dx = x - thumbXForValue(currentValue)
        val dy = y - cy
        val touchSlop = thumbRadiusPx
        return (dx * dx + dy * dy) <= (touchSlop * touchSlop)
    }

    /**
     * Only x is checked, so a press at any height counts as a track hit when it falls between the
     * effective track ends.
     */
    private fun isInTrack(x: Float): Boolean {
        return x in effectiveTrackStartX..effectiveTrackEndX
    }

    /**
     * Clamps, rounds to the nearest step index, then clamps again against maxStep rounding: with
     * start 12, end 30, interval 4, value 30 gives index 4.5, rounded to 5, and 12 + 20 = 32,
     * which the final coerceIn brings back to 30.
     */
    private fun snapToStep(value: Int): Int {
        val steps = maxStep
        if (steps == 0) return startValue

        val clampedValue = value.coerceIn(startValue, endValue)
        val stepIndex = ((clampedValue - startValue).toFloat() / interval).roundToInt()
        val clampedStepIndex = stepIndex.coerceIn(0, steps)
        return (startValue + (clampedStepIndex * interval)).coerceIn(startValue, endValue)
    }

    /**
     * With track 30..370 (width 340), start 12, interval 2 and 9 steps, x = 200 gives (200 - 30) /
     * 340 = 0.5, times 9 = 4.5, rounded to 5, so the value is 12 + 10 = 22.
     */
    private fun valueFromTouch(touchX: Float): Int {
        val steps = maxStep
        if (steps == 0) return startValue
        val availableWidth = effectiveTrackWidth

        // 确保滑块在轨道内移动
        val clampedTouchX = ((touchX - effectiveTrackStartX) / availableWidth).coerceIn(0f, 1f)
        val stepIndex = (clampedTouchX * steps).roundToInt()
        val clampedStepIndex = stepIndex.coerceIn(0, steps)
        return (startValue + (clampedStepIndex * interval)).coerceIn(startValue, endValue)
    }

    /**
     * Overwrites colors read from attributes with the reader color resources and pushes them into
     * the paints that keep their color between draws; onDraw applies the side label colors on each
     * draw.
     */
    private fun applyColorResources() {
        leftTextColor =
            ResourcesCompat.getColor(resources, R.color.reader_color_font_slide_text, null)
        rightTextColor =
            ResourcesCompat.getColor(resources, R.color.reader_color_font_slide_text, null)
        thumbTextColor =
            ResourcesCompat.getColor(resources, R.color.reader_color_font_slide_value, null)
        thumbTextPaint.color = thumbTextColor

        thumbColor = ResourcesCompat.getColor(resources, R.color.reader_color_font_seek_thumb, null)
        thumbPaint.color = thumbColor

        trackColor =
            ResourcesCompat.getColor(resources, R.color.reader_color_font_seek_background, null)
        progressColor =
            ResourcesCompat.getColor(resources, R.color.reader_color_font_seek_progress, null)
        trackPaint.color = trackColor
        progressPaint.color = progressColor
    }

    /**
     * Key and accessibility path: returns early when the snapped step is unchanged, otherwise
     * fires both listener callbacks back to back and sends a selection event.
     */
    private fun setValueInternal(newValue: Int) {
        val snappedValue = snapToStep(newValue)
        if (snappedValue == currentValue) return

        currentValue = snappedValue
        invalidate()
        valueChangeListener?.onValueChanged(currentValue)
        valueChangeListener?.onValueChangeFinished(currentValue)
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * Stores the mapped value without re-snapping because valueFromTouch already returns a step
     * value; only onValueChanged fires here, and the finished callback waits for release.
     */
    private fun updateValueFromTouch(touchX: Float) {
        val newValue = valueFromTouch(touchX)
        if (newValue != currentValue) {
            currentValue = newValue
            invalidate()
            valueChangeListener?.onValueChanged(currentValue)

            // 振动逻辑
            if (vibrateEnabled && isDragging && newValue != lastVibrateValue) {
                ReaderLogger.debug(
                    "FontSliderView",
                    "updateValueFromTouch: 触发间隔震动，newValue=$newValue, lastVibrateValue=$lastVibrateValue"
                )
                VibrationHelper.vibrate(context)
                lastVibrateValue = newValue
            }
        }
    }

    /**
     * Reverse of valueFromTouch: value 22 with start 12, interval 2 and 9 steps is index 5, so x =
     * 30 + 5 / 9 × 340 ≈ 218.9 on a 30..370 track.
     */
    private fun thumbXForValue(value: Int): Float {
        val steps = maxStep
        if (steps == 0) {
            return effectiveTrackStartX
        }
        val stepFraction = ((value.coerceIn(startValue, endValue) - startValue).toFloat() / interval).roundToInt().coerceIn(0, steps).toFloat() / steps
        return effectiveTrackStartX + stepFraction * effectiveTrackWidth
    }

    /**
     * Interval is forced to at least 1 and the current value is re-snapped onto the new grid
     * without notifying the listener; the side labels keep their current text.
     */
    fun setRange(start: Int, end: Int, interval: Int = 1) {
        startValue = start
        endValue = end
        this.interval = interval.coerceAtLeast(1)
        currentValue = snapToStep(currentValue)
        invalidate()
    }

    /**
     * Draw order sets the layering: track, progress, side labels, thumb circle, then the thumb
     * text on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        val viewWidth = width.toFloat()
        val thumbX = thumbXForValue(currentValue)

        // 绘制背景轨道
        val trackRect = RectF(
            0f, centerY - trackStrokeHeight / 2,
            viewWidth, centerY + trackStrokeHeight / 2
        )
        // A corner radius of half the stroke height gives pill-shaped ends.
        canvas.drawRoundRect(
            trackRect,
            trackStrokeHeight / 2,
            trackStrokeHeight / 2,
            trackPaint
        )

        // 绘制进度条
        val progressRect = RectF(
            0f, centerY - trackStrokeHeight / 2,
            thumbX, centerY + trackStrokeHeight / 2
        )
        // The progress bar runs from the view's left edge to the thumb center, so the thumb circle
        // covers its rounded right end.
        canvas.drawRoundRect(
            progressRect,
            trackStrokeHeight / 2,
            trackStrokeHeight / 2,
            progressPaint
        )

        // 绘制左侧文本
        leftTextPaint.color = leftTextColor
        leftTextPaint.textSize = leftTextSize
        canvas.drawText(
            leftText,
            textMarginPx, centerY - textCenterOffset(leftTextPaint),
            leftTextPaint
        )

        // 绘制右侧文本
        leftTextPaint.color = rightTextColor
        // The left-label paint is reconfigured for the right label; the left label's color and
        // size are reapplied before it is drawn on the next pass.
        leftTextPaint.textSize = rightTextSize
        canvas.drawText(
            rightText, viewWidth - textMarginPx,
            centerY - textCenterOffset(leftTextPaint), leftTextPaint
        )

        // 绘制滑动块
        canvas.drawCircle(thumbX, centerY, thumbRadiusPx, thumbPaint)

        // 绘制中间数值
        val thumbTextContent = formatCallback?.invoke(currentValue) ?: currentValue.toString()
        // Drawn at the thumb center with the centered baseline, so the value text sits in the
        // middle of the circle.
        canvas.drawText(
            thumbTextContent,
            thumbX,
            centerY - textCenterOffset(thumbTextPaint),
            thumbTextPaint
        )
    }

    /**
     * D-pad right and up raise the value by one interval, left and down lower it; the event is
     * consumed even at a bound where setValueInternal leaves the value unchanged, and other keys
     * go to View.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val deltaValue = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_UP -> interval

            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_DOWN -> -interval

            else -> return super.onKeyDown(keyCode, event)
        }
        setValueInternal(currentValue + deltaValue)
        return true
    }

    /**
     * The natural height is the largest of trackHeight, the thumb diameter and the tallest text
     * line; with the attribute defaults of 100 and 60, the track height wins unless the text is
     * taller.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 计算内容所需的高度
        val contentHeight =
            max(textHeight(leftTextSize), max(textHeight(rightTextSize), textHeight(thumbTextSize)))

        var height: Int = max(trackHeight, max(thumbRadius * 2, contentHeight)).toInt()

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        when (heightMode) {
            MeasureSpec.EXACTLY -> {
                height = heightSize
            }  // Must be this size

            // UNSPECIFIED has no branch and keeps the natural height.
            MeasureSpec.AT_MOST ->
                height = min(height, heightSize) // Can't be bigger than...
        }


        // Set final size
        val wMS = widthMeasureSpec
        // Only the height is fixed here; the width spec passes through unchanged, so View's
        // default measurement decides the width.
        val hMS = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) // 确定高度
        super.onMeasure(wMS, hMS) // 再次调用 Android 的测量器让他自己去测量
    }

    /**
     * Geometry and text sizes are copied only here, so changes to thumbRadius, trackHeight or
     * textMargin reach hit testing and drawing at the next size change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 同步绘制用尺寸
        trackStrokeHeight = trackHeight
        thumbRadiusPx = thumbRadius
        textMarginPx = textMargin

        // 更新文本画笔
        leftTextPaint.textSize = leftTextSize
        thumbTextPaint.textSize = thumbTextSize
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 检查是否点击在滑块或轨道上
                if (!isThumbHit(event.x, event.y) && !isInTrack(event.x)) {
                    return super.onTouchEvent(event)
                }
                isDragging = true
                lastTouchX = event.x
                // Seeded with the touched step's value so the jump to it on DOWN does not
                // trigger a vibration; later moves past new values do.
                lastVibrateValue = valueFromTouch(event.x) // 初始化为按下处的值，避免初始拖动即振动
                updateValueFromTouch(event.x)
                // Stops parent containers from taking over the horizontal drag until release.
                parent?.requestDisallowInterceptTouchEvent(true)
                ReaderLogger.debug(
                    "FontSliderView",
                    "onTouchEvent: ACTION_DOWN - isDragging=$isDragging, vibrateEnabled=$vibrateEnabled"
                )
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    updateValueFromTouch(event.x)
                    lastTouchX = event.x
                    return true
                }
            }

            // Release and cancel both end the drag, restore parent interception, report the
            // finished value and, if enabled, vibrate once even when the value did not change.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    valueChangeListener?.onValueChangeFinished(currentValue)

                    //统一使用 VibrationHelper 震动反馈
                    ReaderLogger.debug(
                        "FontSliderView",
                        "onTouchEvent: ACTION_UP - vibrateEnabled=$vibrateEnabled, currentValue=$currentValue"
                    )
                    if (vibrateEnabled) {
                        ReaderLogger.debug("FontSliderView", "onTouchEvent: 触发震动")
                        VibrationHelper.vibrate(context)
                    } else {
                        ReaderLogger.debug("FontSliderView", "onTouchEvent: 震动未启用")
                    }

                    return true
                }
            }
        }
        // Reached for moves and releases when no drag is active.
        return super.onTouchEvent(event)
    }

    // 自定义滑块数值的显示格式
    fun setFormatCallback(callback: (Int) -> String) {
        formatCallback = callback
        invalidate()
    }

    fun setOnValueChangeListener(listener: OnValueChangeListener) {
        this.valueChangeListener = listener
    }

    fun setLeftText(text: String) {
        leftText = text
        invalidate()
    }

    fun setRightText(text: String) {
        rightText = text
        invalidate()
    }

    fun setLeftTextColor(color: Int) {
        leftTextColor = color
        invalidate()
    }

    fun setRightTextColor(color: Int) {
        rightTextColor = color
        invalidate()
    }

    fun setThumbTextColor(color: Int) {
        thumbTextColor = color
        thumbTextPaint.color = color
        invalidate()
    }

    fun setThumbTextSize(size: Float) {
        thumbTextSize = size
        thumbTextPaint.textSize = size
        invalidate()
    }

    fun setTrackColor(color: Int) {
        trackColor = color
        trackPaint.color = color
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressColor = color
        progressPaint.color = color
        invalidate()
    }

    fun setThumbColor(color: Int) {
        thumbColor = color
        thumbPaint.color = color
        invalidate()
    }

    // 快捷设置
    fun setTextColor(color: Int) {
        leftTextColor = color
        rightTextColor = color
        invalidate()
    }

    /**
     * Only the fields change here; onDraw applies them on the next draw, and onMeasure uses them
     * only when a layout pass runs again.
     */
    fun setTextSize(size: Float) {
        leftTextSize = size
        rightTextSize = size
        invalidate()
    }

    /**
     * Paints, then attributes, then color resources, so resource colors override XML colors;
     * focusability lets D-pad keys reach onKeyDown.
     */
    init {
        initPaints()
        readAttributes(attrs)
        applyColorResources()
        isFocusable = true

        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Reporting the SeekBar class name together with an integer range lets
                // accessibility services present the view as an adjustable slider.
                info.className = SeekBar::class.java.name
                info.rangeInfo = AccessibilityNodeInfoCompat.RangeInfoCompat.obtain(
                    AccessibilityNodeInfoCompat.RangeInfoCompat.RANGE_TYPE_INT,
                    startValue.toFloat(),
                    endValue.toFloat(),
                    currentValue.toFloat()
                )
                info.addAction(
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                        android.R.id.accessibilityActionSetProgress,
                        null
                    )
                )
                info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_FORWARD)
                info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_BACKWARD)
            }

            // Scroll forward and backward move one interval, and set-progress rounds the float
            // argument; all of them go through setValueInternal, so the result is snapped and the
            // listener fires, while a missing argument yields null and falls through to default
            // handling.
            override fun performAccessibilityAction(
                host: View,
                action: Int,
                args: Bundle?,
            ): Boolean {
                val targetValue = when {
                    action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> currentValue + interval
                    action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> currentValue - interval
                    action == android.R.id.accessibilityActionSetProgress -> {
                        args?.takeIf {
                            it.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
                        }?.getFloat(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE
                        )?.roundToInt()
                    }

                    else -> null
                }
                if (targetValue != null) {
                    setValueInternal(targetValue)
                    return true
                }
                return super.performAccessibilityAction(host, action, args)
            }
        })
    }

    companion object
}
