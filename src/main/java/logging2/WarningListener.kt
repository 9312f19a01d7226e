/*
 * Callback for receiving a single Warning object whenever one is reported.
 */
package logging2

import org.readium.r2.shared.util.logging.Warning

interface WarningListener {
    fun onWarning(warning: Warning)
}
