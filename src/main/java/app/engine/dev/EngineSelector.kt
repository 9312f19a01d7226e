/*
 * Picks the EngineId to use and caches it in this object after the first call, so later override
 * changes go unseen. An override is read only when DevFlags allows it; otherwise the result is
 * NATIVE.
 */
package app.engine.dev

import android.content.Context
import com.solviria.app.reader.engine.EngineId

object EngineSelector {
    @Volatile
    private var cachedEngine: EngineId? = null


    /**
     * Once a value is cached, the volatile read skips the lock. The second check inside the lock
     * keeps concurrent first calls from resolving twice.
     */
    fun getEngine(context: Context): EngineId = cachedEngine ?: synchronized(this) {
        cachedEngine ?: resolveEngine(context).also { cachedEngine = it }
    }


    private fun resolveEngine(context: Context): EngineId {
        if (DevFlags.isEnabled()) {
            val override = readOverride(context)
            if (override != null) return override
        }
        return defaultEngine(context)
    }


    private fun defaultEngine(context: Context): EngineId {
        // 强制使用 Native Engine
        return EngineId.NATIVE
    }


    private fun readOverride(context: Context): EngineId? {
        return context.getSharedPreferences("dev_engine", Context.MODE_PRIVATE)
            .getString("dev.engine.override", null)
            ?.let { runCatching { EngineId.valueOf(it) }.getOrNull() }
    }
}
