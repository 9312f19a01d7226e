/*
 * Draws one text-selection handle as a filled circle and a vertical stem, with the circle above
 * the stem for LEFT and below it for RIGHT. The drawing sits inside a transparent margin of
 * touchPadding on every side, which enlarges the touch area without changing the visible shape.
 * onMeasure sizes the view from the same radius, stem and padding values that onDraw uses. Each
 * size setter requests a new layout so that measuring and drawing stay in step.
 */
package org.readium.adapter.txtlegado.navigator.legado.page.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * 文本选择手柄视图
 */
class SelectionHandleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 手柄类型枚举
    enum class HandleType {
        LEFT,  // 左手柄
        RIGHT  // 右手柄
    }

    // 内部绘制工具
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#007BFF") // 默认蓝色
        style = Paint.Style.FILL
    }

    // 手柄类型
    var handleType: HandleType = HandleType.LEFT
        set(value) {
            // Only the shape changes here, not the size, so a redraw is enough.
            field = value
            invalidate()
        }

    // 手柄尺寸配置
    var circleRadius = dpToPx(8.5f) // 小圆点半径
        set(value) {
            field = value
            // The size feeds onMeasure, so a new layout is needed as well as a redraw.
            requestLayout()
            invalidate()
        }

    var stemHeight = dpToPx(31f) // 竖线高度
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    var stemWidth = dpToPx(2f) // 竖线宽度
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    // 触摸区域扩展
    var touchPadding = dpToPx(16f)
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * 将dp值转换为像素值
     */
    private fun dpToPx(dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * The view is clickable and focusable so that touches land on it.
     */
    init {
        // 设置视图属性
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * 设置手柄颜色
     */
    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /**
     * 重写onDraw方法以自定义手柄外观
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()

        // 移动原点到补偿后的位置（考虑填充）
        canvas.translate(touchPadding, touchPadding)

        // 计算视图内容区域的中心点
        val contentWidth = width.toFloat() - touchPadding * 2
        // The centre comes from the actual width, so the shapes stay centred when the parent gives
        // more width than was measured.
        val contentCenterX = contentWidth / 2f

        when (handleType) {
            HandleType.LEFT -> {
                // 左手柄：小圆点在上，竖线在下
                // 绘制圆点
                canvas.drawCircle(contentCenterX, circleRadius, circleRadius, paint)

                // 绘制竖线
                val stemTop = circleRadius
                // The stem starts at the circle's centre, so its bottom lands at circleRadius +
                // stemHeight, the full measured content height.
                val stemBottom = stemTop + stemHeight
                canvas.drawRect(
                    contentCenterX - stemWidth / 2f,
                    stemTop,
                    contentCenterX + stemWidth / 2f,
                    stemBottom,
                    paint
                )
            }

            HandleType.RIGHT -> {
                // 右手柄：竖线在上，小圆点在下
                // 绘制竖线
                val stemTop = 0f
                // The circle is centred on the stem's bottom end, so its lower edge reaches
                // stemHeight + circleRadius, the same content height the LEFT layout fills.
                val stemBottom = stemTop + stemHeight
                canvas.drawRect(
                    contentCenterX - stemWidth / 2f,
                    stemTop,
                    contentCenterX + stemWidth / 2f,
                    stemBottom,
                    paint
                )

                // 绘制圆点，圆心位于竖线底端
                canvas.drawCircle(contentCenterX, stemBottom, circleRadius, paint)
            }
        }

        // Restoring undoes the padding translation so that later drawing is not offset.
        canvas.restore()
    }

    /**
     * 重写onMeasure方法以精确设置视图尺寸
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 计算内容区域尺寸
        val contentWidth = max(
            circleRadius * 2,
            stemWidth
        )
        val contentHeight = circleRadius + stemHeight

        // 包含触摸区域扩展
        val totalWidth = (contentWidth + touchPadding * 2).toInt()
        // Example at density 2: radius 17, stem 62, stem width 4 and padding 32 give 98 by 143 px
        // before resolveSize applies the parent's constraints; toInt drops any fraction.
        val totalHeight = (contentHeight + touchPadding * 2).toInt()

        // 设置测量尺寸
        setMeasuredDimension(
            View.resolveSize(totalWidth, widthMeasureSpec),
            View.resolveSize(totalHeight, heightMeasureSpec)
        )
    }
}
