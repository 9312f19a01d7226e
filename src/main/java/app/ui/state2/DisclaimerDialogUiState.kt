/*
 * Sealed base whose two subclasses describe showing or hiding the disclaimer dialog.
 */
package app.ui.state2

sealed class DisclaimerDialogUiState {
    companion object {}
}
