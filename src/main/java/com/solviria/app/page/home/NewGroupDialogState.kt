package com.solviria.app.page.home

import androidx.lifecycle.MutableLiveData
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextSupplier

/** The two buttons of the new-group dialog. */
enum class DialogButton { Start, Cancel }

/**
 * The new-group dialog: an edit field for the group name, a submit and a cancel button. Submitting
 * keeps the dialog open; the caller closes it once the group was created, or shows the failure
 * in [warningStringLiveData].
 */
@Suppress("FunctionName")
internal fun NewGroupDialogState(
    cancelBtnText: String,
    submitBtnText: String,
    warningStringLiveData: MutableLiveData<String>,
    callback: (DialogButton, String) -> Unit,
): DialogUiState {
    val input = TextSupplier()
    return DialogUiState.ShowEditDialogUiState(
        inputTextHandle = input,
        positiveBtnUiState = ButtonState.primary.copy(
            text = TextSpec.FromString(submitBtnText),
            onClick = { callback(DialogButton.Start, input.getText().trim()) },
        ),
        negativeBtnUiState = ButtonState.secondary.copy(
            text = TextSpec.FromString(cancelBtnText),
            onClick = { callback(DialogButton.Cancel, "") },
        ),
        dismissAfterClickPositiveBtn = false,
        warningStringLiveData = warningStringLiveData,
    )
}
