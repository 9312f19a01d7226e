package com.solviria.mid.commonbiz.reddot

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.solviria.app.core.extensions.dpToPxFloat
import com.solviria.mid.commonbiz.R
import kotlin.math.ceil

/**
 * A custom view that represents a red dot notification indicator.
 * It simplifies usage in XML and provides customizable attributes.
 */
class RedDotView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var redDotColor: Int = ContextCompat.getColor(context, android.R.color.holo_red_dark)
    /**
     * This is an 8dp default in pixels, used when XML gives no size.
     */
    private var redDotSize: Float = context.dpToPxFloat(8f) // Default size of 8dp

    init {
        // Parse attributes from XML
        attrs?.let {
            // Attributes are read once at construction, so later changes to color or size have no
            // way in.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.RedDotView, 0, 0)
            redDotColor = typedArray.getColor(R.styleable.RedDotView_redDotColor, redDotColor)
            redDotSize = typedArray.getDimension(R.styleable.RedDotView_redDotSize, redDotSize)
            typedArray.recycle()
        }
        paint.color = redDotColor
        // By default, hide the view until an observer decides otherwise.
        isVisible = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The circle is drawn from the top-left at the configured size and ignores padding and any
        // larger size set by the parent.
        val centerX = redDotSize / 2
        val centerY = redDotSize / 2
        val radius = redDotSize / 2
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size is rounded up so that a fractional pixel size never clips the circle; for
        // example, 10.5px measures 11. The measure specs are ignored.
        val desiredSize = ceil(redDotSize).toInt()
        setMeasuredDimension(desiredSize, desiredSize)
    }
}
