/*
 * Hosts the book detail screen as a full-screen activity that holds one fragment. createIntent
 * packs a BookDetailFragment.Params under the key "params" and sets a slide-in-from-bottom
 * animation. initViews reads that same key back and ends the activity if the value is missing.
 * Otherwise it navigates its fragment container to the fragment route built from the same Params,
 * then adjusts the container's bottom padding and the bar colors. finish pairs the entry animation
 * with a slide-out-to-bottom exit.
 */
package com.solviria.app.page.book.detail.openlibrary

import android.view.View
import androidx.core.os.bundleOf
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.utils.SystemBarsUtils
import app.binding3.FragmentContainerBinding
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.navigation.FragmentNavigator
import app.navigation.NavCommand
import com.solviria.app.core.R as CoreR

class BookDetailActivity : BaseActivity<FragmentContainerBinding>(R.layout.activity_book_detail){
    override fun isImmersiveMode(): Boolean = true

    override fun getFragmentContainerId(): Int = R.id.fragmentContainerView

    /**
     * The exit animation is set after super.finish with 0 as the enter animation, so only the
     * closing activity slides down.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, CoreR.anim.core_slide_out_to_bottom)
    }

    override fun initViewModel() {}

    override fun initViews() {
        titleBar.setTitleBarVisibility(View.GONE)
        // The key must match the one bundled in createIntent; a missing key or wrong type yields
        // null.
        val params = intent.extras?.getParcelable<BookDetailFragment.Params>("params")
        if (params == null){
            ReaderLogger.error(logTag,"initView: params is null")
            // It returns right after finishing, so no fragment is ever added without params.
            finish()
            return
        }
        // The same Params object is passed through unchanged, so the fragment reads it from its
        // own arguments.
        FragmentNavigator.navigate(
            this,
            NavCommand.ToFragment(BookDetailFragment.createFragmentRoute(params)),
            R.id.fragmentContainerView
        )
        //设置fragmentContainer的底部padding
        SystemBarsUtils.setBottomPadding(
            binding.fragmentContainer,
            resources.getDimension(
                CoreR.dimen.dp_29
            ).toInt()
        )
        //设置窗口状态栏和导航栏的颜色
        SystemBarsUtils.setBarColors(this, resources.getColor(CoreR.color.core_color_page_bg2), resources.getColor(CoreR.color.core_color_page_bg2))
    }




    companion object {
        fun createIntent(params: BookDetailFragment.Params): NavigationUiState {
            return NavigationUiState(
                BookDetailActivity::class.java,
                bundleOf("params" to params),
                CoreR.anim.core_slide_in_from_bottom,
                0
            )
        }
    }


}
