package com.solviria.app.reader.page.note

/**
 * 选择菜单弹出窗口的垂直放置结果
 */
data class SelectionMenuVerticalPlacement(
    val popupY: Int,
    val showArrowUp: Boolean,
)
