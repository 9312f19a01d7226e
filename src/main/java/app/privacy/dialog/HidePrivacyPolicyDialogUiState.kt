/*
 * Hide-dialog state; it carries only the dialog id, with the same default as the show state.
 */
package app.privacy.dialog

data class HidePrivacyPolicyDialogUiState(val dialogId: String = "PrivacyPolicyDialog") : PrivacyPolicyDialogUiState()
