package app.transfer.ui

import androidx.annotation.DrawableRes
import app.image.source.TextSpec

/**
 * 单个 WebImport 传输项的渲染模型。
 */
data class WebImportTransferUiState(
    val transferId: String,
    @DrawableRes val fileIconRes: Int,
    val fileName: TextSpec,
    val fileMeta: TextSpec,
    val showProgress: Boolean,
    val progress: Int,
    val showSuccessIcon: Boolean,
    val showFailedIcon: Boolean,
    val canRetry: Boolean,
)
