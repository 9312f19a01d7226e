package app.transfer.ui

import app.image.source.TextSpec

/** 总页面渲染模型，只负责最外层文案、开关和整页动作。 */
data class ComputerImportGuideUiState(
    val pageTitle: TextSpec,
    val transferTitle: TextSpec,
    val emptyHint: TextSpec,
    val computerAuthUrl: TextSpec,
    val instructionText: TextSpec,
    val digitOne: String,
    val digitTwo: String,
    val digitThree: String,
    val digitFour: String,
    val digitFive: String,
    val digitSix: String,
    val showWaitingStatus: Boolean,
    val showConnectedStatus: Boolean,
    val showErrorStatus: Boolean,
    val showRefreshAction: Boolean,
    val showTransferList: Boolean,
    val showEmptyFiles: Boolean,
    val webImportTransferList: List<WebImportTransferUiState>,
    val onCopyComputerAuthUrlAction: () -> Unit,
    val onRefreshAction: () -> Unit,
)
