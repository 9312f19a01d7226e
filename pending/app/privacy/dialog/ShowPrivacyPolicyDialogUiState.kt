package app.privacy.dialog

import app.image.source.TextSpec
import app.provider.Provider

/**
 * Close and agree actions are passed as Provider callbacks, so the UI state holds no logic itself.
 */
data class ShowPrivacyPolicyDialogUiState(
    val dialogId: String = "PrivacyPolicyDialog",
    val title: TextSpec,
    val content: TextSpec,
    val termsOfServiceUrl: String,
    val privacyPolicyUrl: String,
    val onClickClose: Provider<Unit>,
    val onClickAgree: Provider<Unit>
) : PrivacyPolicyDialogUiState()
