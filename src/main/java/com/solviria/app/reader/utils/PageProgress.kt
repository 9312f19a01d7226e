/*
 * Turns a reader's page position into either a progress fraction or a clamped 0-based page index;
 * both return 0 when max or the page count leaves no valid range.
 */
package com.solviria.app.reader.utils

import androidx.core.math.MathUtils

object PageProgress {

    fun progressFraction(progress: Int, totalPages: Int, max: Int): Double {
        if (max <= 0 || totalPages <= 1) return 0.0
        val effectiveMax = MathUtils.clamp(progress, 0, minOf(max, totalPages - 1))
        if (effectiveMax == 0) return 0.0
        if (effectiveMax == max) return 1.0
        // Progress is measured at the middle of a page: progress 3 with 10 pages and max 9 stays 3
        // after clamping, giving 3.5 / 10 = 0.35.
        return (effectiveMax + 0.5) / totalPages
    }

    /** 将 1-based 页码转为 0-based 下标并钳制到 [0, min(totalPages - 1, max)]，无页时返回 0 */
    fun clampPageIndex(currentPage: Int, totalPages: Int, max: Int): Int {
        if (max <= 0 || totalPages <= 0) return 0
        return MathUtils.clamp(currentPage - 1, 0, minOf(totalPages - 1, max))
    }
}
