/*
 * Records a book's multi-role state, where only bookId is required. Parsing defaults to
 * NOT_ENABLED, and updatedAt is taken from wall-clock time when each object is built.
 */
package com.solviria.app.reader.data.multirole.model

data class MultiRoleBookState(
    val bookId: String,
    val contentResourceId: String? = null,
    val lang: String? = null,
    val sharedParseStatus: MultiRoleParseStatus = MultiRoleParseStatus.NOT_ENABLED,
    val progressPercent: Int? = null,
    val estimatedRemainingSeconds: Int? = null,
    val position: String? = null,
    val chapterId: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
