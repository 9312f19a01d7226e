package com.solviria.feature.valnetro.impl.page.cloneflow

/**
 * 透明状态监听器
 *
 */
interface TransparentStateListener {
    /**
     * 设置界面透明
     *
     * @param isTransparent 是否透明
     */
    fun setTransparent(isTransparent: Boolean)
}
