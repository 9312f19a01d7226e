/*
 * UI state for a voice filter button: visibility, selection and click handler.
 */
package app.tts.filter

data class FilterVoiceBtnUIState(
    val isVisible: Boolean = true,
    val isSelected: Boolean = false,
    val onClick: () -> Unit = {},
)
