/*
 * Callback interface invoked with a Context when one becomes available.
 */
package context

import android.content.Context

interface ContextListener {
    fun onContextAvailable(context: Context)
}
