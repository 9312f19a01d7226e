/*
 * Swaps the active book ID for a non-blank new ID only when it equals the expected ID.
 */
package com.solviria.app.reader.tts

/**
 * 判断是否需要更新活动书本 ID。
 */
internal fun resolveActiveBookId(activeBookId: String?, expectedBookId: String, newBookId: String): String? {
    return if (activeBookId == expectedBookId && newBookId.isNotBlank()) newBookId else activeBookId
}
