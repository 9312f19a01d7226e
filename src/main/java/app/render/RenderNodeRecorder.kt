/*
 * Records into a pooled Picture and copies it into a pooled RenderNode display list, so
 * hardware-accelerated canvases draw the node while software canvases replay the picture. Both
 * buffers are created together in beginRecording2 and returned together in recycle, and width and
 * height come from the node's position.
 */
package app.render

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.RenderNode
import graphics.RenderNodeFactory
import graphics.PictureFactory
import pool.Pools

class RenderNodeRecorder() : BaseRecorder() {
    private var node: RenderNode? = null
    private var picture: Picture? = null

    override val width: Int
        get() = node?.width ?: -1
    override val height: Int
        get() = node?.height ?: -1

    // Replays the recorded picture into the render node's display list.
    private fun recordToNode() {
        val canvas = node!!.beginRecording()
        canvas.drawPicture(picture!!)
        node!!.endRecording()
    }

    private fun ensureBuffers() {
        if (node == null) {
            node = nodePool.acquire()
        }
        if (picture == null) {
            picture = picturePool.acquire()
        }
    }

    override fun draw(canvas: Canvas) {
        if (node != null && picture != null) {
            if (canvas.isHardwareAccelerated) {
                // If the node has lost its display list, it is rebuilt from the picture before
                // drawing.
                if (!node!!.hasDisplayList()) {
                    recordToNode()
                }
                canvas.drawRenderNode(node!!)
            } else {
                canvas.drawPicture(picture!!)
            }
        }
    }

    override fun beginRecording2(width: Int, height: Int): Canvas {
        ensureBuffers()
        // Sets the node's bounds to the recorded size, for example 0,0 to 200,100 for a 200 by 100
        // recording.
        node!!.setPosition(0, 0, width, height)
        return picture!!.beginRecording(width, height)
    }

    override fun endRecording() {
        picture!!.endRecording()
        // Copying right after the picture closes keeps the node in step with the latest recording.
        recordToNode()
        super.endRecording()
    }

    override fun recycle() {
        super.recycle()
        if (node != null && picture != null) {
            nodePool.release(node!!)
            node = null
            picturePool.release(picture!!)
            picture = null
        }
    }

    companion object {
        private val picturePool = Pools.create(PictureFactory())
        private val nodePool = Pools.create(RenderNodeFactory())
    }
}
