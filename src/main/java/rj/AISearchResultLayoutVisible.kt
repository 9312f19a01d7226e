package rj

/**
 * Flags for which of four result layouts to show, all false by default.
 */
data class AISearchResultLayoutVisible(
    val showErrorLayout: Boolean = false,
    val showProcessLayout: Boolean = false,
    val showResultEmptyLayout: Boolean = false,
    val showResultLayout: Boolean = false
)
