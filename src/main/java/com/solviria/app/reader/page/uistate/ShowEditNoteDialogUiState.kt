package com.solviria.app.reader.page.uistate

/**
 * 批注 "新增""修改" 弹框的 UiState
 */
data class ShowEditNoteDialogUiState(
    val show: Boolean,
    /**
     * 如果是修改批注，这个字段不为空
     */
    val noteText: String? = null,
    /**
     * 引用的文字
     */
    val quote: String? = null,
    /**
     * 章节名
     */
    val chapterTitle: String? = null,
    /**
     * 引用的文字在章节中的index
     */
    val pagePosition: Int? = null,
    /**
     * 批注输入框文字限制
     */
    val charLimit: Int? = null,
    val actionAfterClickSubmitBtn: ((noteText: String) -> Unit)?,
)
