package com.solviria.app.reader.usecase

/**
 * 滚动到底部事件
 * @param forceScroll 强制滚动
 * @param smooth 平滑滚动
 * @param currentTime 当前时间
 */
data class ScrollToBottomEvent(
    val forceScroll: Boolean = false,
    val smooth: Boolean = true,
    val currentTime: Long = System.currentTimeMillis(),
)
