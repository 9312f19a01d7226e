/*
 * Copies rectangle edges into a float array in left, top, right, bottom order, and reads them back
 * while rounding each edge to a whole value.
 */
package geometry.rect

import android.graphics.RectF
import math.roundToLong

/**
 * Utility methods for rounding and converting between [RectF] and float arrays.
 */
object RectFUtils {

    fun rectToArray(arr: FloatArray, rect: RectF) {
        arr[0] = rect.left
        arr[1] = rect.top
        arr[2] = rect.right
        arr[3] = rect.bottom
    }

    /**
     * Rounds half up, so 1.5 becomes 2 and -1.5 becomes -1; a NaN edge throws
     * IllegalArgumentException.
     */
    fun setRectRounded(rect: RectF, left: Float, top: Float, right: Float, bottom: Float) {
        rect.set(
            left.roundToLong().toFloat(),
            top.roundToLong().toFloat(),
            right.roundToLong().toFloat(),
            bottom.roundToLong().toFloat()
        )
    }

    fun setRectFromArray(rect: RectF, arr: FloatArray) {
        setRectRounded(rect, arr[0], arr[1], arr[2], arr[3])
    }
}
