/*
 * Advanced search logic that reuses the shared view model's empty-result LiveData as the cancel
 * flag and navigates back on cancel.
 */
package app.search.advance

import androidx.lifecycle.MutableLiveData
import app.log.ReaderLogger
import app.navigation.NavCommand
import com.solviria.app.page.search.advance.AdvanceSearchViewModel
import com.solviria.app.page.search.advance.fragment.BaseAdvanceSearchViewModel

class AdvanceSearchFragment(advanceSearchViewModel: AdvanceSearchViewModel) : BaseAdvanceSearchViewModel(advanceSearchViewModel) {
    /**
     * This is the same LiveData instance, so cancel is enabled exactly when the empty-result value
     * is true.
     */
    val cancelEnabled: MutableLiveData<Boolean> = advanceSearchViewModel.emptyResultLiveData


    /**
     * 取消
     */
    fun onCancelClick() {
        ReaderLogger.debug(tag, "onClickCancelBtn")
        postFragmentNavigation(NavCommand.Back)
    }
}
