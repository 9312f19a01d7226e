package com.solviria.app.data.repository.book.handler.progress

/**
 * currentPosition holds the raldevan position string when one was built; otherwise null.
 */
data class ReadingProgress(
    val bookId: String,
    val locatorJsonString: String,
    val lastReadAt: Long,
    val currentPosition: String? = null
)
