/*
 * Carries the tag of the dialog this state refers to.
 */
package app.ui.state

data class HideImportChoiceDialogUiState(
    val tag: String = "ImportChoiceDialog"
) : UiState()
