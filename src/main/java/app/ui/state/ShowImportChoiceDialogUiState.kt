/*
 * Carries the import choice dialog's three click callbacks, with a default tag of
 * "ImportChoiceDialog".
 */
package app.ui.state

data class ShowImportChoiceDialogUiState constructor(
    val onSearchForBooksOnlineAction:() -> Unit,
    val onImportFromFileClickAction:() -> Unit,
    val onImportFromComputerClickAction:() -> Unit,
    val tag:String="ImportChoiceDialog"
): UiState()
