/*
 * Sealed base for the privacy-policy dialog UI states, so a when over its variants can be
 * exhaustive.
 */
package app.privacy.dialog

sealed class PrivacyPolicyDialogUiState {
    companion object
}
