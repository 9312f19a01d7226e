/*
 * Wraps another Recorder so that replay and recording exclude each other: the lock is taken in
 * beginRecording2 and released in endRecording, and draw and recycle hold it around the delegate
 * call. recycle drops the lock, and draw then does nothing until the next beginRecording2 creates
 * a new one.
 */
package app.render

import android.graphics.Canvas
import java.util.concurrent.locks.ReentrantLock

class LockedRecorder(private val delegate: Recorder) : Recorder {
    private var lock: ReentrantLock? = ReentrantLock()

    override val width: Int
        get() = delegate.width
    override val height: Int
        get() = delegate.height

    /**
     * Double-checked under the instance monitor so that concurrent callers after recycle create
     * only one lock.
     */
    private fun ensureLock() {
        if (lock == null) {
            synchronized(this) {
                if (lock == null) {
                    lock = ReentrantLock()
                }
            }
        }
    }

    override fun draw(canvas: Canvas) {
        // No lock means the recorder was recycled, so nothing is drawn.
        val current = lock ?: return
        current.lock()
        try {
            delegate.draw(canvas)
        } finally {
            current.unlock()
        }
    }

    // The lock stays held until endRecording() releases it.
    override fun beginRecording2(width: Int, height: Int): Canvas {
        ensureLock()
        lock!!.lock()
        return delegate.beginRecording2(width, height)
    }

    override fun endRecording() {
        delegate.endRecording()
        lock!!.unlock()
    }

    override fun canRecord(): Boolean {
        return delegate.canRecord()
    }

    override fun invalidate() {
        delegate.invalidate()
    }

    override fun recycle() {
        val current = lock ?: return
        current.lock()
        try {
            delegate.recycle()
        } finally {
            current.unlock()
        }
        lock = null
    }
}
