package com.solviria.app.page.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.reader.preference.ReaderPreference
import app.image.source.HideDialogState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.log.ReaderLogger

class HomeViewModel : BaseViewModel() {

    private class TabBarStateObserver(private val model: HomeViewModel) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            model.refreshingLiveData.postOrSetValue(value)
        }
    }

    private class LoginStateCollector(private val model: HomeViewModel) : FlowCollector<LoginType> {

        override suspend fun emit(value: LoginType) {
            // Only a logged-in state triggers loading; each new logged-in emission from the flow
            // loads the data again.
            if (LoginType.isLoggedIn(value)) {
                model.observeRecommendData()
                ReaderLogger.debug(model.logTag, "loadRecommendData: login state change! login=" + value)
                // Recommend data and the category list load in separate coroutines, so one failing
                // or being slow does not hold back the other.
                model.viewModelScope.launch { loadRecommendDataStep1(model) }
                model.viewModelScope.launch { model.recommendRepository.requestBookCategoryList() }
            }
        }
    }

    fun loadRecommendData() {
        viewModelScope.launch {
            userRepository.loginTypeFlow.collect(LoginStateCollector(this@HomeViewModel))
        }
    }

    fun observerHomeTabBarState() {
        viewModelScope.launch {
            tabBarManager.observerHomeTabBarState(TabBarStateObserver(this@HomeViewModel))
        }
        viewModelScope.launch {
            // collectLatest cancels a recreate still in progress when a new recreate signal
            // arrives.
            tabBarManager.recreatePageFlow.collectLatest {
                ReaderLogger.debug(logTag, "observerHomeTabBarState：recreateThisPage")
                recreateThisPage()
            }
        }
    }

    /**
     * 点击创建分组弹窗
     */
    fun onClickCreateGroupMenuInner(
        warningStringLiveData: MutableLiveData<String>,
        callback: ((Int) -> Unit)? = null
    ) {
        // The text entered is kept when the start button is pressed, then passed to createGroup.
        var inputText = ""
        val dialogUIState = NewGroupDialogState(
            cancelBtnText = context.getString(R.string.dialog_button_cancel),
            submitBtnText = context.getString(R.string.dialog_button_ok),
            warningStringLiveData = warningStringLiveData,
            callback = { state, text ->
                when (state) {
                    DialogButton.Start -> {
                        inputText = text
                        viewModelScope.launch {
                            val result = bookRepository.libraryGroupRepository.createGroup(inputText)
                            hideLoading()
                            // The warning is cleared before the result is checked, so a new
                            // failure message replaces any earlier one.
                            warningStringLiveData.value = ""
                            when (result) {
                                is Result.Success -> {
                                    postDialog(HideDialogState())
                                    // Only a successful create closes the dialog and hands the new
                                    // group id to the callback; a failure keeps the dialog open
                                    // with the error shown as a warning.
                                    callback?.invoke(result.data.groupId)
                                }

                                is Result.Failed -> {
                                    warningStringLiveData.value = getErrorMessage(result)
                                }

                                else -> {
                                    // Results that are neither success nor failure show a generic
                                    // toast and leave the dialog open.
                                    showToast(context.getString(R.string.global_error_tip))
                                }
                            }
                        }
                    }

                    DialogButton.Cancel -> {
                        postDialog(HideDialogState())
                    }
                }
            }
        )
        postDialog(dialogUIState)
    }

    private fun onClickDeleteBooksBtnInner(
        checkedBookListTemp: List<String>,
        checkedGroupListTemp: List<Int>,
        allSelectBookIdList: List<String>
    ) {
        viewModelScope.launch {
            // 只选中了分组时无需预检查书籍
            if (allSelectBookIdList.isEmpty() && checkedGroupListTemp.isNotEmpty()) {
                showDeleteConfirmDialog(checkedBookListTemp, null, checkedGroupListTemp)
                return@launch
            }
            showLoading()
            // Books are prechecked and split into blocked and deletable lists; the dialog shown
            // depends on which lists are empty.
            val result = bookRepository.deletePreCheck(allSelectBookIdList)
            // The loading indicator stays up at least 200 ms after the precheck returns, even if
            // the request was quick.
            delay(200L)
            hideLoading()
            ReaderLogger.info(logTag, "onClickDeleteBooksBtnInner: deletePreCheck result=" + result)
            if (result is Result.Success) {
                val (blockedList, deletableList) = result.data
                if (blockedList.isEmpty()) {
                    showDeleteConfirmDialog(checkedBookListTemp, allSelectBookIdList, checkedGroupListTemp)
                } else if (deletableList.isEmpty()) {
                    showCannotDeleteDialog(allSelectBookIdList, checkedGroupListTemp)
                } else {
                    showPartialDeleteDialog(
                        checkedBookListTemp,
                        blockedList,
                        deletableList,
                        allSelectBookIdList,
                        checkedGroupListTemp
                    )
                }
            } else {
                // When the precheck does not succeed, the plain confirm dialog opens with every
                // selected book, the same as if nothing were blocked.
                showDeleteConfirmDialog(checkedBookListTemp, allSelectBookIdList, checkedGroupListTemp)
            }
        }
    }

    fun onClickPinBtn(
        targetBooks: List<Book>,
        targetGroups: List<LibraryGroupInfo>,
        pinned: Boolean,
        pinTime: Long
    ) {
        viewModelScope.launch {
            // 先置顶分组，成功后再置顶书籍
            val groupResult = if (targetGroups.isEmpty()) {
                Result.Success(Unit)
            } else {
                bookRepository.libraryGroupRepository.pinGroups(
                    targetGroups.map { it.groupId },
                    pinned,
                    pinTime
                )
            }
            // If pinning groups fails, the books are left unpinned and the failure message is
            // shown, or the generic error when no message is present.
            if (groupResult !is Result.Success) {
                hideLoading()
                if (groupResult is Result.Failed) {
                    showToast(groupResult.errorMsg ?: context.getString(R.string.global_error_tip))
                } else {
                    showToast(context.getString(R.string.global_error_tip))
                }
                return@launch
            }
            val bookResult = if (targetBooks.isEmpty()) {
                Result.Success(Unit)
            } else {
                bookRepository.pinBook(targetBooks)
            }
            // hideLoading runs on every path that reaches here, whether or not any repository call
            // was made.
            hideLoading()
            when (bookResult) {
                is Result.Success -> {
                    onPinSuccess()
                }

                is Result.Failed -> {
                    showToast(bookResult.errorMsg ?: context.getString(R.string.global_error_tip))
                }

                else -> {
                    showToast(context.getString(R.string.global_error_tip))
                }
            }
        }
    }

    fun onClickShareBtn(allSelectBookIdList: List<String>) {
        viewModelScope.launch {
            val selectedBooks = bookRepository.allDisplayBookListWrapperFlow.value.books
                .filter { allSelectBookIdList.contains(it.bookId) }
            // All matched books go into pendingShareBooks, example books included, before the
            // shareable ones are filtered.
            pendingShareBooks.addAll(selectedBooks)
            // 示例书籍不参与分享
            val shareableBooks = selectedBooks.filter { !bookRepository.isExampleBook(it.bookId) }
            // If every selected book is an example book, or none of the ids match the displayed
            // list, the batch share is reported as canceled and nothing is shared.
            if (shareableBooks.isEmpty()) {
                showToastRes(2131822017)
                notifyBatchShareResult(BathShareResult.Canceled)
                return@launch
            }
            if (ReaderPreference.isShareOptionEnabled()) {
                shareBooksWithOption(shareableBooks)
            } else {
                shareBooks(shareableBooks)
            }
        }
    }

}
