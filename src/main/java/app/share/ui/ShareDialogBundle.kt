/*
 * Saves and restores the share-generation dialog's progress counters through a Bundle, using the
 * four property names as keys.
 */
package app.share.ui

import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * show is not stored, because fromBundle always restores it as true.
 */
fun ShowGenerateShareDialogUiState.toBundle(): Bundle = bundleOf(
    "totalCount" to totalCount,
    "successCount" to successCount,
    "failedCount" to failedCount,
    "totalPercent" to totalPercent
)

/**
 * A missing key reads as 0 through Bundle.getInt.
 */
fun Bundle.fromBundle(): ShowGenerateShareDialogUiState = ShowGenerateShareDialogUiState(
    show = true,
    totalCount = getInt("totalCount"),
    successCount = getInt("successCount"),
    failedCount = getInt("failedCount"),
    totalPercent = getInt("totalPercent")
)
