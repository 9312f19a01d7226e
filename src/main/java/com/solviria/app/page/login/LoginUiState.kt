package com.solviria.app.page.login

/**
 * Data class representing the UI state for the login screen.
 *
 * @property isPrivacyChecked Whether the user has agreed to the privacy policy and terms of service.
 */
data class LoginUiState(
    val isPrivacyChecked: Boolean,
)
