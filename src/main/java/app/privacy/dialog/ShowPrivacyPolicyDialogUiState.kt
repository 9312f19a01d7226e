/*
 * State for showing the privacy-policy dialog: title and body text, the terms and policy URLs, and
 * the close and agree callbacks.
 */
package app.privacy.dialog

import app.image.source.TextSpec

data class ShowPrivacyPolicyDialogUiState(
    val dialogId: String = "PrivacyPolicyDialog",
    val title: TextSpec,
    val content: TextSpec,
    val termsOfServiceUrl: String,
    val privacyPolicyUrl: String,
    val onClickClose: () -> Unit,
    val onClickAgree: () -> Unit
) : PrivacyPolicyDialogUiState()
