/*
 * Header for a pull-to-refresh layout that shows and starts a Lottie animation when the user
 * begins pulling down.
 */
package com.solviria.app.widget

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.solviria.app.R
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout

class ReadLoadingHeader(context: Context)  : SimpleComponent(context, null, 0),RefreshHeader {

    var lottieView : LottieAnimationView? = null

    init {
        initView()

    }

    //初始化视图
    private fun initView() {
        inflate(context, R.layout.view_read_loading_header, this)
        lottieView = findViewById(R.id.animationView)
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        when(newState){
            // Every other state is ignored, so the animation is not stopped or hidden here.
            RefreshState.PullDownToRefresh -> {
                lottieView?.visibility = View.VISIBLE
                lottieView?.playAnimation()
            }
            else -> {

            }
        }
    }

    /**
     * The return value is how many milliseconds the layout waits before it collapses the header: a
     * fixed 500 whether or not the refresh succeeded.
     */
    override fun onFinish(layout: RefreshLayout, success: Boolean): Int {
        return 500
    }

}
