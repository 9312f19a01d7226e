/*
 * Records drawing into a Picture from a pool shared by all instances and replays it with
 * drawPicture; width and height are -1 until a picture exists.
 */
package app.render

import android.graphics.Canvas
import android.graphics.Picture
import pool.Pools
import graphics.PictureFactory

class PictureRecorder() : BaseRecorder() {
    private var picture: Picture? = null

    override val width: Int
        get() = picture?.width ?: -1
    override val height: Int
        get() = picture?.height ?: -1


    private fun ensurePicture() {
        if (picture == null) {
            picture = picturePool.acquire()
        }
    }

    override fun draw(canvas: Canvas) {
        picture?.let {
            canvas.drawPicture(it)
        }
    }

    override fun beginRecording2(width: Int, height: Int): Canvas {
        ensurePicture()
        // The returned canvas stays usable only until endRecording, which closes the picture and
        // clears the recordable flag.
        return picture!!.beginRecording(width, height)
    }

    override fun endRecording() {
        picture!!.endRecording()
        super.endRecording()
    }

    /**
     * Resets the flag first, then returns the picture to the pool.
     */
    override fun recycle() {
        super.recycle()
        if (picture != null) {
            picturePool.release(picture!!)
            picture = null
        }
    }

    companion object {
        private val picturePool = Pools.create(PictureFactory())
    }
}
