/*
 * Stores an optional EngineId override under one key in the private "dev_engine" preferences,
 * which EngineSelector also reads. Each method does nothing, or returns null, unless
 * DevFlags.isEnabled is true.
 */
package app.engine.dev

import android.content.Context
import com.solviria.app.reader.engine.EngineId

object DevEngineOverride {
    /**
     * A stored name that matches no EngineId yields null instead of throwing.
     */
    fun getOverride(context: Context): EngineId? {
        if (!DevFlags.isEnabled()) return null
        return context.getSharedPreferences("dev_engine", Context.MODE_PRIVATE)
            .getString("dev.engine.override", null)
            ?.let { runCatching { EngineId.valueOf(it) }.getOrNull() }
    }


    fun setOverride(context: Context, engineId: EngineId) {
        if (!DevFlags.isEnabled()) return
        context.getSharedPreferences("dev_engine", Context.MODE_PRIVATE)
            .edit()
            .putString("dev.engine.override", engineId.name)
            .apply()
    }


    fun clearOverride(context: Context) {
        if (!DevFlags.isEnabled()) return
        context.getSharedPreferences("dev_engine", Context.MODE_PRIVATE)
            .edit()
            .remove("dev.engine.override")
            .apply()
    }
}
