/*
 * Hosts ThirdPartyBookDetailFragment in an activity that slides up from the bottom when opened and
 * slides back down when closed. createLaunchRequest packs the fragment's Params under the "params"
 * key. initViews reads them back under the same key and navigates to the fragment, or logs an
 * error and finishes if they are missing.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.view.View
import androidx.core.os.bundleOf
import app.binding3.FragmentHostBaseBinding
import app.image.source.NavigationUiState
import app.log.ReaderLogger
import app.navigation.FragmentNavigator
import app.navigation.NavCommand
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity

class ThirdPartyBookDetailActivity : BaseActivity<FragmentHostBaseBinding>(
    R.layout.activity_third_party_book_detail,
) {
    companion object {
        fun createLaunchRequest(params: ThirdPartyBookDetailFragment.Params): NavigationUiState =
            NavigationUiState(
                activityClass = ThirdPartyBookDetailActivity::class.java,
                bundle = bundleOf("params" to params),
                enterAnim = com.solviria.app.core.R.anim.core_slide_in_from_bottom,
                exitAnim = 0
            )
    }

    override fun getFragmentContainerId(): Int = R.id.fragmentContainerView

    override fun initViewModel() = Unit

    override fun initViews() {
        titleBar.visibility = View.GONE

        // The key must match the one written in createLaunchRequest. The return exits initViews,
        // so no navigation is attempted after finish.
        val params = intent.extras?.getParcelable<ThirdPartyBookDetailFragment.Params>("params")
            ?: run {
                ReaderLogger.error(logTag, "initView: params is null")
                finish()
                return
            }
        FragmentNavigator.navigate(
            this,
            NavCommand.ToFragment(ThirdPartyBookDetailFragment.createRoute(params)),
            R.id.fragmentContainerView
        )
    }

    override fun finish() {
        super.finish()
        // Replaces the default close transition with a slide down, mirroring the slide-in
        // animation used at launch.
        overridePendingTransition(0, com.solviria.app.core.R.anim.core_slide_out_to_bottom)
    }
}
