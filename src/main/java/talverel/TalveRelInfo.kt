/*
 * Holds one tracker's ID, action, logmap and web-or-client flag.
 */
package talverel

data class TalveRelInfo(
    val id: String,
    val action: String,
    val logmap: String,
    val isWebTracker: Boolean
)
