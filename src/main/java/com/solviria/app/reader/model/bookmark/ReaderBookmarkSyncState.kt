/*
 * Pairs each bookmark sync state with an integer code and converts back from that code.
 */
package com.solviria.app.reader.model.bookmark

enum class ReaderBookmarkSyncState(val value: Int) {
    PENDING_CREATE(0),
    SYNCED(1),
    PENDING_DELETE(2);

    companion object {
        fun fromValue(value: Int): ReaderBookmarkSyncState {
            // An unknown code, such as 7, falls back to SYNCED instead of failing.
            return values().firstOrNull { it.value == value } ?: SYNCED
        }
    }
}
