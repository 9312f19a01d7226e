/*
 * Footer for a pull-to-refresh layout that shows a spinner with loading text, and switches to an
 * end-of-list message once setNoMoreData(true) is called.
 */
package com.solviria.app.widget

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.solviria.app.R
import com.scwang.smart.refresh.layout.simple.SimpleComponent
import com.scwang.smart.refresh.layout.api.RefreshFooter

class ReadLoadingFooter(context: Context)  : SimpleComponent(context, null, 0),RefreshFooter {
    //加载数据view
    private var progressIndicator: CircularProgressIndicator? = null

    //加载到底文本
    private var noMoreDataText: TextView? = null

    //当前是否已无数据
    private var noMoreData = false

    init {
        initView()
    }

    //初始化视图
    private fun initView() {
        // Inflates into this component so that findViewById below can find the child views.
        inflate(context, R.layout.view_read_loading_footer, this)
        progressIndicator = findViewById(R.id.progressIndicator)
        noMoreDataText = findViewById(R.id.noMoreData)
    }

    /**
     * Toggles the spinner and the text together. It returns true for either flag.
     */
    override fun setNoMoreData(noMoreData: Boolean):Boolean {
        this.noMoreData = noMoreData
        if(noMoreData){
            progressIndicator?.visibility = View.GONE
            noMoreDataText?.text = resources.getString(com.solviria.app.resource.R.string.str_footer_no_more_data)
        }else{
            progressIndicator?.visibility = View.VISIBLE
            noMoreDataText?.text = resources.getString(com.solviria.app.resource.R.string.str_footer_loading)
        }
        return true
    }
}
