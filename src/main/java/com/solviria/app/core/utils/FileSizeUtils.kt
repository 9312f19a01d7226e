/*
 * Formats a byte count as text with 1024-based B, KB, MB or GB units.
 */
package com.solviria.app.core.utils

object FileSizeUtils {
    fun formatFileSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            // Adding 512 rounds to the nearest KB: 1535 bytes gives "1 KB" and 1536 gives "2 KB".
            bytes < 1024 * 1024 -> "${(bytes + 512) / 1024} KB"
            // String.format uses the default locale, so the decimal separator can vary.
            bytes < 1024 * 1024 * 1024 -> String.format("%.1f MB", bytes.toDouble() / (1024 * 1024))
            else -> String.format("%.1f GB", bytes.toDouble() / (1024 * 1024 * 1024))
        }
    }
}
