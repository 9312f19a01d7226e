package com.solviria.feature.valnetro.impl.page.cloneflow

/**
 * 可见性监听器
 *
 */
interface VisibilityListener {
    /**
     * Sets visibility
     *
     * @param visible 可见性 View.VISIBLE/View.GONE
     */
    fun setStepProgressVisibility(visible: Int)
}
