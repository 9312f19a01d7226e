/*
 * Each sync stage carries a stored integer, and fromValue turns one back into a stage by scanning
 * the entries in declaration order.
 */
package com.solviria.data.model.book

/**
 * 书籍同步状态。
 *
 * - LOCAL_PENDING：本地已创建，等待同步
 * - METADATA_SYNCED：元信息已同步
 * - SERVER_CONFIRMED：服务端已确认
 */
enum class BookSyncState(val value: Int) {
    LOCAL_PENDING(0),
    METADATA_SYNCED(1),
    SERVER_CONFIRMED(2);

    companion object {
        // 未知的值回落为 LOCAL_PENDING
        fun fromValue(value: Int): BookSyncState {
            // Example: fromValue(2) gives SERVER_CONFIRMED, while fromValue(7) matches no entry.
            return values().firstOrNull { it.value == value } ?: LOCAL_PENDING
        }
    }
}
