/*
 * Keeps the current Android Context and notifies every registered listener each time setContext
 * runs; clearContext notifies nobody.
 */
package context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {
    private val _listeners = CopyOnWriteArraySet<ContextListener>()
    @Volatile private var _context: Context? = null

    fun setContext(context: Context) {
        _context = context
        for (l in _listeners) {
            l.onContextAvailable(context)
        }
    }

    fun clearContext() {
        _context = null
    }

    fun get(): Context? = _context

    fun addListener(listener: ContextListener) {
        // A listener added while a context is held is called at once, before it joins the set.
        _context?.let { listener.onContextAvailable(it) }
        _listeners.add(listener)
    }

    fun removeListener(listener: ContextListener) {
        _listeners.remove(listener)
    }
}
