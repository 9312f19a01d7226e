/*
 * Hidden-dialog state; its default dialogId matches the one in ShowDisclaimerDialogUiState.
 */
package app.ui.state2

data class HideDisclaimerDialogUiState(
    val dialogId: String = "disclaimer_dialog",
) : DisclaimerDialogUiState()
