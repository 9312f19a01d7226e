/*
 * Text view that draws its text through a linear gradient shader set on its paint. Colors and
 * direction come from XML attributes in init or from either setGradientColors overload, and a
 * colors array, when present, takes priority over the start and end pair. The gradient is built in
 * view pixels, so it is rebuilt when the layout size changes and on every setter call.
 */
package com.solviria.app.core.uicommon.textview

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.solviria.app.core.R

/**
 * TextView 带有渐变色
 */
class GradientTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var startColor = Color.BLACK
    private var endColor = Color.BLACK
    private var gradientOrientation = 0
    /**
     * Multi-color list; while null, the start and end pair is used.
     */
    private var colors: IntArray? = null

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.GradientTextView, 0, 0
        )
        try {
            startColor = typedArray.getColor(R.styleable.GradientTextView_startColor, Color.BLACK)
            endColor = typedArray.getColor(R.styleable.GradientTextView_endColor, Color.BLACK)
            gradientOrientation =
                typedArray.getInt(R.styleable.GradientTextView_gradientOrientation, 0)
            val colorsResId = typedArray.getResourceId(R.styleable.GradientTextView_colors, 0)
            // A resource id of 0 means the attribute was not set, so colors stays null.
            if (colorsResId != 0) {
                colors = typedArray.resources.getIntArray(colorsResId)
            }
        } finally {
            // Recycled in finally so the typed array is released even if a read throws.
            typedArray.recycle()
        }
    }

    private fun createShader(width: Float, height: Float): Shader {
        val gradientColors = colors ?: intArrayOf(startColor, endColor)
        // Only 1 gives a vertical gradient, and any other value is horizontal. For a 200 by 40
        // view, horizontal runs from x 0 to 200, and CLAMP extends the edge colors past both ends.
        return if (gradientOrientation == 1) {
            // 垂直
            LinearGradient(
                0f, 0f, 0f, height, gradientColors, null, Shader.TileMode.CLAMP
            )
        } else {
            // 水平
            LinearGradient(
                0f, 0f, width, 0f, gradientColors, null, Shader.TileMode.CLAMP
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Before the first layout, width and height are 0, so a shader set by a setter at that
        // point is replaced here once the size is known.
        if (changed) {
            paint.shader = createShader(width.toFloat(), height.toFloat())
        }
    }

    /**
     * 以编程方式设置两色渐变。
     */
    fun setGradientColors(startColor: Int, endColor: Int, orientation: Int = 0) {
        this.startColor = startColor
        this.endColor = endColor
        // Cleared so that createShader falls back to the start and end pair.
        this.colors = null
        this.gradientOrientation = orientation
        paint.shader = createShader(width.toFloat(), height.toFloat())
        invalidate()
    }

    /**
     * 以编程方式设置自定义颜色数组的多色渐变。
     *
     * @param colors 颜色数组，例如：intArrayOf(Color.RED, Color.GREEN, Color.BLUE)
     * @param orientation 渐变方向：0=水平，1=垂直
     */
    fun setGradientColors(colors: IntArray, orientation: Int = 0) {
        // LinearGradient needs at least two colors in this array.
        this.colors = colors
        this.gradientOrientation = orientation
        paint.shader = createShader(width.toFloat(), height.toFloat())
        invalidate()
    }
}
