/*
 * Reading mode button state, where the click handler receives a callback it can call to apply a
 * new ReadingMode.
 */
package com.solviria.app.reader.page.uistate

import com.solviria.app.reader.page.bean.ReadingMode

data class ReadingModeBtnUiState(
    val isVisible: Boolean = false,//显示/隐藏
    val iconResId: Int? = null,
    val onClick: ((updateReadingMode: (readingMode: ReadingMode) -> Unit) -> Unit)? = null, // 点击事件
)
