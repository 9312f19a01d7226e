/*
 * Maps integer book status codes to enum constants; codes not listed fall back to NORMAL.
 */
package com.solviria.app.data.model.enums

enum class BookStatus(val status: Int) {
    DELETED(0),
    NORMAL(1),
    PENDING_CONVERSION(2),
    CONVERTING(3),
    CONVERT_FAILED(4);

    /**
     * For example, fromStatus(7) returns NORMAL rather than failing.
     */
    companion object {
        /**
         * 根据 Int 状态值, 解析 BookStatus 枚举
         */
        fun fromStatus(status: Int): BookStatus =
            entries.firstOrNull { it.status == status } ?: NORMAL
    }
}
