/*
 * A horizontal ruler view that maps the range startValue..endValue onto its width. It draws
 * primary and secondary ticks with value labels, plus an indicator at the current value, and it
 * takes input from horizontal drags, taps on the ruler band, D-pad keys and accessibility actions.
 * Attributes are read once in init. Positions come from valueToPosition, which depends on the
 * laid-out width, so onSizeChanged recomputes indicatorX. Every input path goes through snapValue,
 * which aligns to the step grid, clamps and rounds; applyValueAndNotify or updateValueDuringDrag
 * then update currentValue and indicatorX together and invalidate.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import android.widget.SeekBar
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.solviria.app.core.utils.VibrationHelper
import com.solviria.app.reader.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * ScaleRuleView 是一个自定义视图，用于显示一个可拖动的刻度尺。
 * 它支持主刻度和次刻度，以及一个可拖动的指示器，用于选择值。
 *
 * @param context 上下文
 * @param attrs 属性集
 * @param defStyleAttr 默认样式属性
 * @param defStyleRes 默认样式资源
 */
class ScaleRuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * 值变化监听器
     * 当刻度值发生变化时触发
     */
    private var valueChangeListener: OnValueChangeListener? = null

    /**
     * 触摸动作阈值 - 用于区分横向拖动和垂直滑动
     */
    private val touchSlop: Int

    /**
     * 刻度相关属性
     */
    private var endValue: Float = 100f
    /**
     * A tick counts as primary when its index is a multiple of primaryInterval / secondInterval
     * truncated to Int, so 10 / 2 makes every 5th tick primary.
     */
    private var primaryInterval: Float = 10f  // 主刻度间隔
    /**
     * Spacing of every drawn tick and the base of the snap step; with the range 0..100 and 2 there
     * are tick indices 0..50.
     */
    private var secondInterval: Float = 2f    // 次刻度间隔
    /**
     * Changed only through setSnapIntervalMultiplier, which rejects values that are not greater
     * than zero.
     */
    private var snapIntervalMultiplier: Float = 1f  // 吸附间隔 = secondInterval * multiplier
    private var indicatorColor: Int = Color.RED
    private var scaleColor: Int = Color.BLACK
    /**
     * Appended to each formatted label and to the accessibility state text.
     */
    private var unit: String = ""

    /**
     * 刻度尺寸相关属性
     */
    private var primaryScaleHeight: Float = 20f  // 主刻度高度
    private var primaryScaleWidth: Float = 4f   // 主刻度宽度
    private var primaryScaleRadius: Float = 2f  // 主刻度圆角半径
    private var secondScaleHeight: Float = 12f   // 次刻度高度
    private var secondScaleWidth: Float = 2f    // 次刻度宽度
    private var secondScaleRadius: Float = 1f   // 次刻度圆角半径
    private var indicatorHeight: Float = 30f
    private var indicatorWidth: Float = 4f
    private var indicatorRadius: Float = 2f
    private var indicatorVisible: Boolean = true
    private var valueMarginTop: Float = 8f  // 数值与刻度尺的间距
    private var scalePaddingHorizontal: Float = 0f
    /**
     * When the attribute is absent this takes the primaryScaleHeight read just before it, and
     * every reader falls back to primaryScaleHeight when it is 0 or less.
     */
    private var scaleRulerHeight: Float = 0f  // 刻度尺区域高度（从配置读取）

    /**
     * 数值相关属性
     */
    private var startValue: Float = 0f          // 起始值
    private var valueTextSize: Float = 24f      // 数值文字大小
    private var valueTextColor: Int = Color.BLACK  // 数值文字颜色
    private var valuesAboveRuler: Boolean = false  // 数值是否显示在刻度尺上方
    /**
     * Values outside 0..3 are formatted and rounded as if they were 1.
     */
    private var valueDecimalPlaces: Int = 1     // 刻度值精度：0=整数,1=一位小数,2=两位小数,3=三位小数
    /**
     * Used only when a tick value exactly equals startValue; the end text likewise needs an exact
     * match with endValue.
     */
    private var startDisplayValue: String? = null  // 起始刻度值的显示文字
    private var endDisplayValue: String? = null    // 结束刻度值的显示文字
    private var maxDisplayedValues: Int = -1       // 最大显示刻度值数量，小于 2 时显示所有主刻度值（默认 -1）

    /**
     * 状态相关属性
     */
    /** 当前值 */
    private var currentValue: Float = 0f

    /**
     * Pixel x of the indicator, recomputed whenever currentValue or the width changes;
     * drawIndicator reads it directly.
     */
    private var indicatorX: Float = 0f
    private var lastWidth: Float = 0f
    /**
     * Called on every drag move, even when the snapped value did not change.
     */
    private var valueMoveListener: OnValueMoveListener? = null

    // 拖拽相关状态
    private var dragStartValue: Float = 0f
    /**
     * The drag offset is measured from the down point rather than the previous move, so the value
     * is always dragStartValue plus the total finger travel mapped to the range.
     */
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    /**
     * Both false means the gesture direction is still undecided; once one of them is set, the
     * other stays false until the gesture ends.
     */
    private var isHorizontalDragging: Boolean = false
    private var isScrollIntercepted: Boolean = false

    /**
     * 笔和背景
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Given this view as its callback in init and accepted by verifyDrawable, so its own
     * invalidations redraw the view.
     */
    private var scaleBackground: Drawable? = null

    /**
     * 值变化监听器接口
     */
    interface OnValueChangeListener {
        /**
         * 当值发生变化时调用
         * @param value 当前值
         */
        fun onValueChanged(value: Float)
    }

    /**
     * 值移动监听器接口
     */
    interface OnValueMoveListener {
        /**
         * 当值移动时调用
         * @param value 当前值
         */
        fun onValueMoved(value: Float)
    }

    /**
     * 初始化方法，在构造函数中被调用。
     */
    init {
        // Device-scaled pixel distance that a finger must move before ACTION_MOVE picks a
        // direction.
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // 使用自定义的属性样式
        val annotationStyle = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ScaleRuleView,
            defStyleAttr,
            defStyleRes
        )
        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            // 初始化各种属性
            startValue = annotationStyle.getFloat(R.styleable.ScaleRuleView_start, startValue)
            endValue = annotationStyle.getFloat(R.styleable.ScaleRuleView_end, endValue)
            primaryInterval = annotationStyle.getFloat(R.styleable.ScaleRuleView_primaryInterval, primaryInterval)
            secondInterval = annotationStyle.getFloat(R.styleable.ScaleRuleView_secondInterval, secondInterval)
            indicatorColor = annotationStyle.getColor(R.styleable.ScaleRuleView_indicatorColor, indicatorColor)
            scaleColor = annotationStyle.getColor(R.styleable.ScaleRuleView_scaleColor, scaleColor)
            scaleBackground = annotationStyle.getDrawable(R.styleable.ScaleRuleView_scaleBackground)
            unit = annotationStyle.getString(R.styleable.ScaleRuleView_unit) ?: ""

            primaryScaleHeight = annotationStyle.getDimension(R.styleable.ScaleRuleView_primaryScaleHeight, primaryScaleHeight)
            primaryScaleWidth = annotationStyle.getDimension(R.styleable.ScaleRuleView_primaryScaleWidth, primaryScaleWidth)
            primaryScaleRadius = annotationStyle.getDimension(R.styleable.ScaleRuleView_primaryScaleRadius, primaryScaleRadius)
            secondScaleHeight = annotationStyle.getDimension(R.styleable.ScaleRuleView_secondScaleHeight, secondScaleHeight)
            secondScaleWidth = annotationStyle.getDimension(R.styleable.ScaleRuleView_secondScaleWidth, secondScaleWidth)
            secondScaleRadius = annotationStyle.getDimension(R.styleable.ScaleRuleView_secondScaleRadius, secondScaleRadius)

            indicatorHeight = annotationStyle.getDimension(R.styleable.ScaleRuleView_indicatorHeight, indicatorHeight)
            indicatorWidth = annotationStyle.getDimension(R.styleable.ScaleRuleView_indicatorWidth, indicatorWidth)
            indicatorRadius = annotationStyle.getDimension(R.styleable.ScaleRuleView_indicatorRadius, indicatorRadius)

            valueMarginTop = annotationStyle.getDimension(R.styleable.ScaleRuleView_valueMarginTop, valueMarginTop)

            scalePaddingHorizontal = annotationStyle.getDimension(R.styleable.ScaleRuleView_scalePaddingHorizontal, scalePaddingHorizontal)
            // Uses the primaryScaleHeight already read at 161 as its default, so it must be read
            // after that line.
            scaleRulerHeight = annotationStyle.getDimension(R.styleable.ScaleRuleView_scaleRulerHeight, primaryScaleHeight)

            valueTextColor = annotationStyle.getColor(R.styleable.ScaleRuleView_valueTextColor, Color.BLACK)
            valueTextSize = annotationStyle.getDimension(R.styleable.ScaleRuleView_valueTextSize, 24f)
            valuesAboveRuler = annotationStyle.getBoolean(R.styleable.ScaleRuleView_valuesAboveRuler, false)

            // 读取精度配置
            valueDecimalPlaces = annotationStyle.getInt(R.styleable.ScaleRuleView_valueDecimalPlaces, 1)

            // 读取起始和结束刻度显示文本
            startDisplayValue = annotationStyle.getString(R.styleable.ScaleRuleView_startDisplayValue)
            endDisplayValue = annotationStyle.getString(R.styleable.ScaleRuleView_endDisplayValue)

            // 读取最大显示刻度值数量配置
            maxDisplayedValues = annotationStyle.getInt(R.styleable.ScaleRuleView_maxDisplayedValues, -1)

        } finally {
            annotationStyle.recycle()
        }
        // 初始化当前值为起始值（应用精度）
        currentValue = roundToPrecision(startValue)
        // Together with verifyDrawable, lets the background drawable request redraws of this view.
        scaleBackground?.callback = this
        // Focusable so that onKeyDown receives D-pad events.
        isFocusable = true
        // Exposes the ruler to accessibility services as a float range with set-progress and
        // scroll actions.
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                val roundedValue = roundToPrecision(currentValue)
                // Reporting the SeekBar class makes services announce the view as a slider.
                info.className = SeekBar::class.java.name
                info.setRangeInfo(
                    AccessibilityNodeInfoCompat.RangeInfoCompat.obtain(
                        AccessibilityNodeInfoCompat.RangeInfoCompat.RANGE_TYPE_FLOAT,
                        roundToPrecision(startValue),
                        roundToPrecision(endValue),
                        roundedValue
                    )
                )
                // Uses the same formatting as the labels, so 12.5 with unit "cm" and one decimal
                // reads "12.5cm".
                info.stateDescription = formatValue(roundedValue, unit)
                // A disabled view still reports its range and state but offers no actions.
                if (!host.isEnabled) return
                info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(android.R.id.accessibilityActionSetProgress, null))
                // Forward and backward are offered only while the value is not at the matching end
                // of the range.
                if (currentValue < endValue) {
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_FORWARD)
                }
                if (currentValue > startValue) {
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_BACKWARD)
                }
            }

            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                val progress = when {
                    // One step from the current value; applyValueAndNotify snaps and clamps, so
                    // stepping past the end lands on endValue.
                    action == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD -> currentValue + getStepSize()
                    action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD -> currentValue - getStepSize()
                    // Set-progress is handled only when arguments are present; otherwise it falls
                    // through to the default handling.
                    action == android.R.id.accessibilityActionSetProgress && args != null -> {
                        args.getFloat(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_PROGRESS_VALUE)
                    }
                    else -> null
                }
                if (progress != null) {
                    // A recognized action on a disabled view returns false instead of being passed
                    // to super.
                    if (!host.isEnabled) return false
                    applyValueAndNotify(progress)
                    return true
                }
                return super.performAccessibilityAction(host, action, args)
            }
        })
    }

    /**
     * 计算需要显示数值的主刻度索引集合。
     *
     * - maxDisplayedValues < 2: 显示所有主刻度的数值
     * - maxDisplayedValues == 2: 仅显示起始和结束
     * - maxDisplayedValues > 2: 从主刻度中均匀选出最多 N 个
     */
    private fun computeTickSteps(secondIntervalCount: Int): Set<Int> {
        // Number of secondary ticks per primary tick, for example 10 / 2 = 5.
        val primaryStep = (primaryInterval / secondInterval).toInt()

        // 第一步：取主刻度位置的间隔，得到候选列表
        val candidates = (0..secondIntervalCount)
            .filter { it % primaryStep == 0 }
            .toSet()

        // With 50 tick indices and a primary step of 5, the candidates are 0, 5, …, 50, which is
        // 11 entries.
        if (maxDisplayedValues < 2) return candidates

        // Labels are drawn only inside the primary-tick branch of drawScale, so an end index that
        // is not a multiple of primaryStep still gets no label.
        if (maxDisplayedValues == 2) return setOf(0, secondIntervalCount)

        // The count is capped by the number of candidates, so asking for more labels than primary
        // ticks shows them all.
        val count = minOf(maxDisplayedValues, candidates.size)
        if (count <= 2) return setOf(0, secondIntervalCount)

        // 第二步：从候选列表按等距步长取 N 个
        val actualStep = (candidates.size - 1).toFloat() / (count - 1)
        return (0 until count)
            .map { candidates.elementAt(minOf((it * actualStep).roundToInt(), candidates.size - 1)) }
            .toSet()
    }

    /**
     * 绘制指示器。
     * @param canvas 画布
     */
    private fun drawIndicator(canvas: Canvas) {
        // The paint is shared with drawScale, which changes its color, so the color is set again
        // here before every draw.
        paint.color = indicatorColor
        paint.style = Paint.Style.FILL

        // 计算刻度尺区域中心Y
        val rulerHeight = if (scaleRulerHeight > 0) scaleRulerHeight else primaryScaleHeight
        // The indicator is centered on the ruler band like the ticks, so an indicator taller than
        // the band extends above and below it.
        val rulerCenterY = getScaleTop() + rulerHeight / 2f

        drawRoundedRect(
            canvas,
            indicatorX - indicatorWidth / 2,
            rulerCenterY - indicatorHeight / 2,
            indicatorX + indicatorWidth / 2,
            rulerCenterY + indicatorHeight / 2,
            indicatorRadius
        )
    }

    /**
     * 绘制圆角矩形。
     * @param canvas 画布
     * @param left 矩形左边界
     * @param top 矩形上边界
     * @param right 矩形右边界
     * @param bottom 矩形下边界
     * @param radius 圆角半径
     */
    private fun drawRoundedRect(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float
    ) {
        val rect = RectF(left, top, right, bottom)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    /**
     * 绘制刻度尺。
     * @param canvas 画布
     */
    private fun drawScale(canvas: Canvas) {
        // 计算刻度尺区域中心Y
        val rulerHeight = if (scaleRulerHeight > 0) scaleRulerHeight else primaryScaleHeight
        val rulerCenterY = getScaleTop() + rulerHeight / 2f

        // 计算刻度间隔数量
        val secondIntervalCount = ((endValue - startValue) / secondInterval).toInt()

        // 设置文字绘制参数
        paint.textSize = valueTextSize
        // This is a text baseline; above the ruler it sits one text size below the padding, inside
        // the 1.5× text size space that getScaleTop reserves.
        val textY = if (valuesAboveRuler) {
            // 文字在刻度尺上方
            paddingTop + paint.textSize
        } else {
            // 文字在刻度尺下方（默认）
            getScaleTop() + rulerHeight + valueMarginTop + paint.textSize
        }

        // Computed once per draw so the loop only checks membership.
        val ticksToShow = computeTickSteps(secondIntervalCount)

        // 遍历所有刻度间隔
        for (i in 0..secondIntervalCount) {
            // Each value is computed from the index rather than accumulated, so float error does
            // not build up across ticks.
            val value = startValue + i * secondInterval
            val x = valueToPosition(value)

            // 绘制刻度
            if (i % (primaryInterval / secondInterval).toInt() == 0) {
                // 主刻度
                paint.color = scaleColor
                val scaleHeight = primaryScaleHeight
                val scaleWidth = primaryScaleWidth
                drawRoundedRect(
                    canvas,
                    x - scaleWidth / 2,
                    rulerCenterY - scaleHeight / 2,
                    x + scaleWidth / 2,
                    rulerCenterY + scaleHeight / 2,
                    primaryScaleRadius
                )
                // Only primary ticks chosen by computeTickSteps get a label.
                if (i in ticksToShow) {
                    // The label is highlighted when the tick value, rounded to the display
                    // precision, equals currentValue.
                    val isCurrentValue = roundToPrecision(value) == currentValue
                    // The highlight color is used only while the indicator is visible.
                    paint.color = if (isCurrentValue && indicatorVisible) indicatorColor else valueTextColor
                    // Fake bold stays set on the shared paint after this point.
                    paint.isFakeBoldText = true
                    val displayText = getDisplayText(value)
                    val textWidth = paint.measureText(displayText)
                    // Keeps labels inside the view; with width 300 and text width 40, a tick at x
                    // = 295 gives 275, which is clamped to 260.
                    val textX = (x - textWidth / 2).coerceIn(0f, width - textWidth)
                    canvas.drawText(displayText, textX, textY, paint)
                }
            } else {
                // 次刻度
                paint.color = scaleColor
                val smallScaleHeight = secondScaleHeight
                val smallScaleWidth = secondScaleWidth
                drawRoundedRect(
                    canvas,
                    x - smallScaleWidth / 2,
                    rulerCenterY - smallScaleHeight / 2,
                    x + smallScaleWidth / 2,
                    rulerCenterY + smallScaleHeight / 2,
                    secondScaleRadius
                )
            }
        }
    }

    /**
     * 格式化刻度值，根据 valueDecimalPlaces 控制小数位数
     * @param value 要格式化的值
     * @return 格式化后的字符串
     */
    private fun formatValue(value: Float, unit: String): String {
        // Locale.US forces '.' as the decimal separator whatever the device locale is.
        return when (valueDecimalPlaces) {
            0 -> String.format(Locale.US, "%.0f$unit", value)
            1 -> String.format(Locale.US, "%.1f$unit", value)
            2 -> String.format(Locale.US, "%.2f$unit", value)
            3 -> String.format(Locale.US, "%.3f$unit", value)
            else -> String.format(Locale.US, "%.1f$unit", value)
        }
    }

    /**
     * 获取刻度值的显示文本，支持起始和结束值的自定义显示
     * @param value 刻度值
     * @return 要显示的文本
     */
    private fun getDisplayText(value: Float): String {
        // Uses exact float equality; a start tick matches at index 0, while an end match depends
        // on whether startValue + i * secondInterval lands exactly on endValue.
        return when {
            startDisplayValue != null && value == startValue -> startDisplayValue!!
            endDisplayValue != null && value == endValue -> endDisplayValue!!
            else -> formatValue(value, unit)
        }
    }

    /**
     * 检查Y坐标是否在刻度尺区域内
     * @param y Y坐标
     * @return 是否在刻度尺区域内
     */
    private fun isInScaleArea(y: Float): Boolean {
        // Called only on ACTION_UP with the down Y, to decide whether a tap jumps the value.
        val rulerHeight = if (scaleRulerHeight > 0) scaleRulerHeight else primaryScaleHeight
        return y >= getScaleTop() && y <= getScaleTop() + rulerHeight
    }

    /**
     * 根据 valueDecimalPlaces 精度舍入到对应小数位，用于消除浮点数累积误差
     */
    private fun roundToPrecision(value: Float): Float {
        // With two decimals, 3.14159 becomes 314.159, rounds to 314, and gives 3.14 as the nearest
        // float.
        val multiplier = when (valueDecimalPlaces) {
            0 -> 1f
            2 -> 100f
            3 -> 1000f
            else -> 10f
        }
        return (value * multiplier).roundToInt() / multiplier
    }

    /**
     * Inverse of valueToPosition; it is not clamped, and snapValue clamps afterwards. With width
     * 400, padding 20 and range 0..100, x = 210 gives 190 / 360 × 100 ≈ 52.8.
     */
    private fun valueFromX(x: Float): Float {
        return startValue + (x - scalePaddingHorizontal) / (width - 2 * scalePaddingHorizontal) * (endValue - startValue)
    }

    /**
     * 重置拖拽状态
     */
    private fun resetDragState() {
        // Leaves dragStartValue and the down coordinates alone, since ACTION_DOWN overwrites them.
        isHorizontalDragging = false
        isScrollIntercepted = false
    }

    /**
     * 获取刻度尺顶部Y坐标（支持数值上下两种布局）
     */
    private fun getScaleTop(): Float {
        // With labels below, the ruler starts at the top padding; with labels above, it is pushed
        // down by 1.5× the text size plus the margin.
        return if (!valuesAboveRuler) {
            paddingTop.toFloat()
        } else {
            paddingTop + valueTextSize * 1.5f + valueMarginTop
        }
    }

    /**
     * For example, a secondInterval of 2 with a multiplier of 0.5 gives a step of 1.
     */
    private fun getStepSize(): Float {
        return secondInterval * snapIntervalMultiplier
    }

    /**
     * 将任意值吸附到步进值上
     *
     * 步进值从起点（startValue）开始，按步进间隔（secondInterval * snapIntervalMultiplier）排列：
     *   start, start+step, start+2*step, ...
     *
     * 例如：start=0, step=1.5 → 吸附值有 0, 1.5, 3, 4.5 ...
     * 例如：start=10, step=1.5 → 吸附值有 10, 11.5, 13 ...
     *
     * @param rawValue 原始值（手指实时位置）
     * @return 吸附到最近步进点的值
     */
    private fun snapValue(rawValue: Float): Float {
        val step = getStepSize()
        // 四舍五入到最近步进点，相对于起点对齐
        val stepIndex = ((rawValue - startValue) / step).roundToInt()
        // Clamping happens after snapping, so endValue stays reachable off the grid: with start 0,
        // step 3 and end 10, raw 11 snaps to 12 and clamps to 10.
        val snapped = startValue + stepIndex * step
        // 限制在起点到终点之间
        return roundToPrecision(snapped.coerceIn(startValue, endValue))
    }

    /**
     * The discrete-change path for keys and accessibility actions: when the snapped value is
     * unchanged it returns without any listener call or event, otherwise the move listener is
     * called before the change listener.
     */
    private fun applyValueAndNotify(rawValue: Float) {
        val newValue = snapValue(rawValue)
        if (newValue == currentValue) return
        currentValue = newValue
        indicatorX = valueToPosition(currentValue)
        invalidate()
        valueMoveListener?.onValueMoved(currentValue)
        valueChangeListener?.onValueChanged(currentValue)
        // Lets accessibility services announce the new value.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * Used for drag moves and taps: it vibrates only when the snapped value reaches a new step,
     * and it never calls the change listener, which ACTION_UP does.
     */
    private fun updateValueDuringDrag(rawValue: Float) {
        val newValue = snapValue(rawValue)
        if (currentValue != newValue) {
            currentValue = newValue
            indicatorX = valueToPosition(currentValue)
            invalidate()
            VibrationHelper.vibrate(context)
        }
        valueMoveListener?.onValueMoved(currentValue)
    }

    /**
     * With width 400, padding 20 and range 0..100, the value 25 maps to 20 + 0.25 × 360 = 110.
     */
    private fun valueToPosition(value: Float): Float {
        return scalePaddingHorizontal + (value - startValue) / (endValue - startValue) * (width - 2 * scalePaddingHorizontal)
    }

    /**
     * Identity comparison, so only the exact background instance is accepted.
     */
    override fun verifyDrawable(who: Drawable): Boolean {
        return who === scaleBackground || super.verifyDrawable(who)
    }

    /**
     * 绘制视图。
     * @param canvas 画布
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing order is background, then ticks and labels, then the indicator on top; the
        // background bounds come from onSizeChanged.
        scaleBackground?.draw(canvas)
        drawScale(canvas)
        if (indicatorVisible) {
            drawIndicator(canvas)
        }
    }

    /**
     * 处理键盘按键按下事件
     *
     * @param keyCode 按键代码
     * @param event 按键事件
     * @return 若事件被处理返回 true，否则返回 super 结果
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A disabled view leaves all keys to the default handling.
        if (!isEnabled) {
            return super.onKeyDown(keyCode, event)
        }
        // Right and up add one step, left and down subtract one; any other key returns super's
        // result from inside the when.
        val delta = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP -> getStepSize()
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN -> -getStepSize()
            else -> return super.onKeyDown(keyCode, event)
        }
        // At a bound the clamped value is unchanged, so nothing is notified, but the key is still
        // consumed.
        applyValueAndNotify(currentValue + delta)
        return true
    }

    /**
     * 设置视图的测量尺寸。
     * @param widthMeasureSpec 宽度测量规格
     * @param heightMeasureSpec 高度测量规格
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Height is computed only when it is not fixed by the parent; an EXACTLY spec goes to
        // super.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            val rulerHeight = if (scaleRulerHeight > 0) scaleRulerHeight else primaryScaleHeight
            // For example, ruler 20 + margin 8 + text 24 × 1.5 + no padding gives 64 px.
            val desiredHeight = (
                rulerHeight +
                valueMarginTop +  // 刻度尺和数值间距
                valueTextSize * 1.5f +  // 文字高度（含缓冲）
                paddingTop +  // 上内边距
                paddingBottom
            ).toInt()
            setMeasuredDimension(
                getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
                resolveSizeAndState(desiredHeight, heightMeasureSpec, 0)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * 当视图的尺寸发生变化时调用。
     * @param w 新宽度
     * @param h 新高度
     * @param oldw 旧宽度
     * @param oldh 旧高度
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val rulerHeight = if (scaleRulerHeight > 0) scaleRulerHeight else primaryScaleHeight
        val scaleTop = getScaleTop()
        val scaleBottom = scaleTop + rulerHeight

        // The background spans the full width but only the vertical band of the ruler.
        scaleBackground?.setBounds(
            0,
            scaleTop.toInt(),
            width,
            scaleBottom.toInt(),
        )

        lastWidth = width.toFloat()
        // Tick and indicator positions are proportional to width, so the indicator is repositioned
        // after every resize.
        indicatorX = valueToPosition(currentValue)
    }

    /**
     * 处理触摸事件
     *
     * 设计原则：垂直滑动优先于横向拖动。确认是垂直滑动时解除拦截，
     * 交还父 ScrollView 处理，确保用户在刻度尺上垂直滑页面不被劫持。
     *
     * ACTION_DOWN：记录触点，请求父节点暂不拦截事件
     * ACTION_MOVE：判断方向——若 Y 轴分量 >= X 轴分量，解除拦截、交还父节点；
     *              若 X 轴分量 > Y 轴分量，才执行拖动
     * ACTION_UP/CANCEL：重置状态，解除拦截
     *
     * @param event 触摸事件
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When disabled, the parent is released, the drag state cleared, and false returned so the
        // gesture is not consumed.
        if (!isEnabled) {
            parent?.requestDisallowInterceptTouchEvent(false)
            resetDragState()
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Snapshot of the value at touch down; drag moves are added to this, not to the
                // live value.
                dragStartValue = currentValue
                touchDownX = event.x
                touchDownY = event.y
                isHorizontalDragging = false
                isScrollIntercepted = false
                // 请求父节点（如外层 ScrollView）暂不拦截事件
                parent?.requestDisallowInterceptTouchEvent(true)
                // Returning true keeps the following MOVE and UP events coming to this view.
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // The direction is decided only once per gesture.
                if (!isHorizontalDragging && !isScrollIntercepted) {
                    val dx = kotlin.math.abs(event.x - touchDownX)
                    val dy = kotlin.math.abs(event.y - touchDownY)
                    // 未超过触摸阈值，继续等待
                    if (dx <= touchSlop && dy <= touchSlop) return true
                    // A tie (dx == dy) counts as vertical.
                    if (dx > dy) {
                        // 横向分量更大：确认为刻度拖动
                        isHorizontalDragging = true
                    } else {
                        // 垂直分量更大：交还给父节点，不处理此事件
                        isScrollIntercepted = true
                        parent?.requestDisallowInterceptTouchEvent(false)
                        // Once released, the parent may intercept the remaining events of the
                        // gesture.
                        return false
                    }
                }
                if (isScrollIntercepted) return false
                // 已确认横向拖动，计算新值
                val trackWidth = width - 2 * scalePaddingHorizontal
                // Guards the division below when the track has no width, for example before
                // layout.
                if (trackWidth <= 0f) return true
                // With a track of 360 px and a range of 100, a finger travel of 36 px adds 10 to
                // dragStartValue before snapping.
                val dx = (event.x - touchDownX) / trackWidth * (endValue - startValue)
                updateValueDuringDrag(dragStartValue + dx)
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (isHorizontalDragging) {
                    // A finished drag reports the final value once through the change listener.
                    valueChangeListener?.onValueChanged(currentValue)
                } else if (!isScrollIntercepted && isInScaleArea(touchDownY)) {
                    // 静止点击刻度区域 → 跳转到点击位置
                    updateValueDuringDrag(valueFromX(event.x))
                    // A tap that started on the ruler band jumps to the tapped x, then reports the
                    // value and counts as a click.
                    valueChangeListener?.onValueChanged(currentValue)
                    performClick()
                } else {
                    // A tap outside the ruler band, or a gesture yielded to the parent, only
                    // counts as a click.
                    performClick()
                }
                parent?.requestDisallowInterceptTouchEvent(false)
                resetDragState()
                return true
            }

            // Cancel fires no listener, so the value stays wherever the drag left it.
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                resetDragState()
                return true
            }
        }
        // Other actions, such as extra pointers, get the default View handling.
        return super.onTouchEvent(event)
    }

    /**
     * 处理点击事件。
     * @return 是否处理了点击事件
     */
    override fun performClick(): Boolean {
        // Calls super so click listeners and accessibility click events still run, but always
        // reports the click as handled.
        super.performClick()
        return true
    }

    /**
     * 设置当前值（吸附到步进值）
     * @param value 值
     */
    fun setCurrentValue(value: Float) {
        // Snaps and clamps like user input but calls no listener, so code that sets the value gets
        // no callback.
        currentValue = snapValue(value)
        indicatorX = valueToPosition(currentValue)
        invalidate()
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }

    /**
     * 设置指示器是否可见
     * @param visible 是否可见
     */
    fun setIndicatorVisible(visible: Boolean) {
        // Visibility also controls the highlight color of the label that matches the current
        // value.
        if (indicatorVisible == visible) return
        indicatorVisible = visible
        invalidate()
    }

    /**
     * 设置最大显示刻度值数量
     * @param maxValues 小于 2=显示所有主刻度值，2=仅起始与结束值，大于 2=从主刻度中均匀选出最多 N 个
     */
    fun setMaxDisplayedValues(maxValues: Int) {
        // Only the label selection changes, so a redraw is enough and no relayout is requested.
        maxDisplayedValues = maxValues
        invalidate()
    }

    /**
     * Holds a single listener; setting another replaces it.
     */
    fun setOnValueChangeListener(listener: OnValueChangeListener) {
        valueChangeListener = listener
    }

    fun setOnValueMoveListener(listener: OnValueMoveListener) {
        valueMoveListener = listener
    }

    /**
     * 设置吸附间隔倍数
     *
     * 默认 1.0 表示吸附到每个 secondInterval 上。
     * 设置 0.5 表示吸附到每个 secondInterval/2 上。
     * 设置 2.0 表示吸附到每 2 个 secondInterval 上。
     *
     * @param multiplier 倍数，必须 > 0
     */
    fun setSnapIntervalMultiplier(multiplier: Float) {
        // Written as !(multiplier > 0f) so that NaN is rejected as well as zero and negative
        // values.
        if (!(multiplier > 0f)) throw IllegalArgumentException("吸附间隔倍数必须大于 0")
        snapIntervalMultiplier = multiplier
        // Re-snaps the current value to the new grid: with secondInterval 2 and multiplier 2 the
        // step becomes 4, so 3 becomes 4.
        setCurrentValue(currentValue)
    }
}
