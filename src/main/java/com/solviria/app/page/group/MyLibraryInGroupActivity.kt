/*
 * Hosts MyLibraryFragment for a single group inside a full-screen container. Callers build the
 * launch state with createNavigation, which packs the group id into a Bundle under "group_id".
 * initViews later reads that same key back from the intent extras, so both places must keep the
 * key in step. It then navigates the container to the fragment and pads the container's bottom
 * edge.
 */
package com.solviria.app.page.group

import android.os.Bundle
import android.view.View
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.page.home.fragment.MyLibraryFragment
import app.binding3.ActivityMyLibraryInGroupBinding as MyLibraryInGroupBinding
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.navigation.NavCommand
import app.navigation.FragmentNavigator
import app.viewmodel.MyLibraryInGroupViewModel

class MyLibraryInGroupActivity : BaseVMActivity<MyLibraryInGroupBinding, MyLibraryInGroupViewModel>(R.layout.activity_my_library_in_group) {

    companion object {
        /**
         * Passing 7, for example, gives a NavigationUiState that targets this activity with
         * group_id=7 in its extras.
         */
        fun createNavigation(targetGroupId: Int): NavigationUiState {
            val params = Bundle().also { it.putInt("group_id", targetGroupId) }
            return NavigationUiState(MyLibraryInGroupActivity::class.java, params)
        }
    }

    override fun getBindingVariableId(): Int {
        return 39
    }

    override fun getFragmentContainerId(): Int {
        return R.id.fragmentContainerView
    }

    override fun initViews() {
        titleBar.setTitleBarVisibility(View.GONE)
        // Only missing extras reach the fallback. Extras without the key give getInt's default of
        // 0, which is then passed on as the group id.
        val groupId = intent.extras?.getInt("group_id") ?: kotlin.run {
            ReaderLogger.error(logTag, "initView: params is null")
            finish()
            return
        }
        val navTarget = NavCommand.ToFragment(MyLibraryFragment.destination(groupId))
        FragmentNavigator.navigate(this, navTarget, R.id.fragmentContainerView)
        // The bottom inset padding is applied through SystemBarsUtils with a 5 dp value converted
        // to pixels.
        SystemBarsUtils.applyBottomPadding(binding.fragmentContainerView, dpToPxInt(5))
    }

    override fun setupListeners() {

    }

}
