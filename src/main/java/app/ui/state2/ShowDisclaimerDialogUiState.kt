/*
 * Visible disclaimer dialog state: a nullable title that must be passed, an optional description,
 * and a confirm callback taking a Boolean.
 */
package app.ui.state2

import app.image.source.TextSpec

data class ShowDisclaimerDialogUiState(
    val dialogId: String = "disclaimer_dialog",
    val title: TextSpec?,
    val description: TextSpec? = null,
    val onClickConfirmBtn: (Boolean) -> Unit,
) : DisclaimerDialogUiState()
