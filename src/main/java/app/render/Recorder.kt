/*
 * Contract for capturing drawing into a reusable buffer and replaying it onto a canvas.
 */
package app.render

import android.graphics.Canvas

interface Recorder {
    fun canRecord(): Boolean
    fun recycle()
    fun invalidate()
    fun endRecording()
    fun draw(canvas: Canvas)
    fun beginRecording2(width: Int, height: Int): Canvas
    val width: Int
    val height: Int
}
