/*
 * UI state for one selectable language row, identified by its tag.
 */
package app.voice

data class LangSelectItemUIState(
    val languageTag: String,
    val displayName: String,
    val isSelected: Boolean,
)
