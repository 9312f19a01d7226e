package app.tts.filter

/**
 * Plain state holder for the voice filter button; onClick runs whatever the caller supplied.
 */
data class FilterVoiceBtnUIState(
    val isVisible: Boolean,
    val isSelected: Boolean,
    val onClick: () -> Unit,
)
