package com.solviria.app.reader.page

import app.model.MediaType2
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState

/**
 * PDF 页面底部右下角的转换按钮展示判断。
 */
internal suspend fun pdfBottomRightConvertBtnUiState(
    uiState: ReaderTopMenuUiState,
    skipConvert: Boolean
): Boolean = uiState.convertEbookUiState.isAvailable &&
    !uiState.convertEbookUiState.isConverting &&
    !uiState.convertEbookUiState.isConverted &&
    uiState.convertEbookUiState.mediaType == MediaType2.Pdf &&
    !skipConvert
