/*
 * Maps each bookmark sync state to an integer code and back.
 */
package com.solviria.app.data.model.domain.bookmark

/**
 * 书签同步状态
 */
enum class BookmarkSyncState(val value: Int) {
    PENDING_CREATE(0),
    SYNCED(1),
    PENDING_DELETE(2);

    companion object {
        /**
         * Unmatched codes, such as 7, fall back to SYNCED instead of failing.
         */
        fun fromValue(value: Int): BookmarkSyncState =
            entries.firstOrNull { it.value == value } ?: SYNCED
    }
}
