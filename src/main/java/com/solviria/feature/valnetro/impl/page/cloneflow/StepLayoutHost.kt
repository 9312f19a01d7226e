package com.solviria.feature.valnetro.impl.page.cloneflow

import android.view.View

/**
 * Step 中心内容视图宿主能力接口。
 *
 */
interface StepLayoutHost {

    /**
     * 设置中心内容容器的可见性。
     *
     * @param visible 可见性，使用 [android.view.View.VISIBLE] 或 [android.view.View.GONE]。
     */
    fun setContentVisibility(visible: Int)

    /**
     * 动态加载内容视图。
     *
     * @param view 要加载的内容视图。
     */
    fun setCenterView(view: View?)
}
