package com.solviria.app.reader.utils

/**
 * Maps the progress slider (0..max) to a position inside one chapter and back, for the chapter
 * progress display mode: the slider spans the chapter's pages, page 1 at 0 and the last at max.
 */
object ChapterProgressMapper {

    /** Slider value for 1-based [currentPage] of [totalPages], clamped to 0..max. */
    fun toSliderValue(currentPage: Int, totalPages: Int, max: Int): Int {
        if (max <= 0 || totalPages <= 1) return 0
        val pageIndex = (currentPage - 1).coerceIn(0, totalPages - 1)
        return (pageIndex.toLong() * max / (totalPages - 1)).toInt().coerceIn(0, max)
    }

    /** Progression in 0..1 inside the chapter for slider [progress]: the middle of the page it points at. */
    fun toProgression(progress: Int, totalPages: Int, max: Int): Double {
        if (max <= 0 || totalPages <= 1) return 0.0
        val pageIndex = ((progress.coerceIn(0, max).toLong() * (totalPages - 1) + max / 2) / max).toInt()
        return ((pageIndex + 0.5) / totalPages).coerceIn(0.0, 1.0)
    }
}
