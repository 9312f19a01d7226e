package com.solviria.app.data.model.domain.book.importing

/**
 * Progress of one batch upload: counts of the books done so far, the overall percentage, and the
 * ids of the books that ended on the server (finished = every book has ended).
 */
data class BatchImportProgressEvent(
    val totalCount: Int,
    val successCount: Int,
    val failedCount: Int,
    val totalPercent: Int,
    val finished: Boolean,
    val successBookIds: List<String>,
)
