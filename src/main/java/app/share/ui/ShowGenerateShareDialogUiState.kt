/*
 * Visibility flag plus the counters and overall percent for the generate-share dialog.
 */
package app.share.ui

data class ShowGenerateShareDialogUiState(
    val show: Boolean,
    val totalCount: Int,
    val successCount: Int,
    val failedCount: Int,
    val totalPercent: Int
)
