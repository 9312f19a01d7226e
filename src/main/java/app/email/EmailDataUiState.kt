/*
 * UI state for the email screen: the entered email text, whether continue is enabled and whether
 * the clear button shows.
 */
package app.email

import app.image.source.TextSpec

data class EmailDataUiState(
    val email: TextSpec = TextSpec.FromString(""),
    val continueBtnEnable: Boolean = false,
    val clearEditBtnVisible: Boolean= false,
)
