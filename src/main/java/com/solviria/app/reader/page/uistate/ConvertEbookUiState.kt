/*
 * Holds the ebook conversion control's state; onClick may be null and takes two Boolean flags.
 */
package com.solviria.app.reader.page.uistate

import app.model.ReaderBookFileType

data class ConvertEbookUiState(
    val originalType: ReaderBookFileType?,//书籍原始类型
    val isLoading: Boolean = false,
   val onClick: ((Boolean, Boolean) -> Unit)?,
   val isVisible:Boolean,
    val isUseEpub: Boolean = false,
    val shouldShowBalloon: Boolean = false,
    val pageSize: Int = 0
)
