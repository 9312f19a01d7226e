/*
 * Renames a library group with the dialog's input text, then hides loading and updates the dialog
 * or warning by result.
 */
package com.solviria.app.page.home

import androidx.lifecycle.MutableLiveData
import app.image.source.HideDialogState
import com.solviria.app.R
import com.solviria.app.core.model.Result
import kotlin.jvm.internal.Ref

internal suspend fun renameGroupFromDialog(
    viewModel: HomeViewModel,
    inputText: Ref.ObjectRef<String>,
    groupId: Int,
    warningStringLiveData: MutableLiveData<String>,
) {
    val result = viewModel.bookRepository.libraryGroupRepository.renameGroup(inputText.element, groupId)
    viewModel.hideLoading()
    // Clears any earlier warning before the result is handled, so only a failure leaves warning
    // text showing.
    warningStringLiveData.value = ""
    when (result) {
        is Result.Success -> {
            viewModel.postDialog(HideDialogState())
            viewModel.refreshGroups()
            // Books are reloaded only while a group is selected; otherwise a success just hides
            // the dialog and refreshes groups.
            if (viewModel.selectedGroupId != null) {
                viewModel.onRefreshBooks()
            }
        }
        is Result.Failed -> {
            warningStringLiveData.value = viewModel.getFailedMessage(result)
        }
        else -> viewModel.showToast(viewModel.context.getString(R.string.home_default_share_warning_toast))
    }
}
