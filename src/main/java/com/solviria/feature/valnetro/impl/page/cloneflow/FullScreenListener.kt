package com.solviria.feature.valnetro.impl.page.cloneflow

/**
 * 全屏状态监听器
 *
 */
interface FullScreenListener {
    /**
     * 设置全屏
     *
     * @param isFullScreen 是否全屏
     */
    fun setFullScreen(isFullScreen: Boolean)
}
