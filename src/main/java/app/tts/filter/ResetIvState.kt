/*
 * Immutable pair of a visibility flag and click handler, hidden by default.
 */
package app.tts.filter

data class ResetIvState(
    private val isVisible: Boolean = false,
    private val onClick: () -> Unit = {},
)
