package pool

import android.graphics.Paint

/** Reusable Paint objects for drawing code that changes a paint for a moment (a few are kept). */
object PaintPool {
    private const val MAX_POOLED = 8
    private val pool = ArrayDeque<Paint>()

    /** A paint to use and give back with [release]; its settings are whatever the caller sets. */
    fun obtain(): Paint = synchronized(pool) { pool.removeLastOrNull() } ?: Paint(Paint.ANTI_ALIAS_FLAG)

    fun release(paint: Paint) {
        paint.reset()
        synchronized(pool) { if (pool.size < MAX_POOLED) pool.addLast(paint) }
    }
}
