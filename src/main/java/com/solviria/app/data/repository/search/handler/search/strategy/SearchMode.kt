package com.solviria.app.data.repository.search.handler.search.strategy

/**
 * SearchParam的类型
 * @param value 索引
 * */
enum class SearchMode(val value: Int) {
    // 无效类型
    UNKNOWN(0x00),

    // 传统搜索
    TRADITIONAL(0x01),

    // 精准搜索
    ADVANCE(0x02),

    // AI搜索
    AI(0x03),
    ;

    companion object {
        /**
         * 根据value获取对应的SearchMode
         * @param value value
         * @return value对应的SearchMode
         * */
        fun fromValue(value: Int): SearchMode {
            // Values with no matching entry, such as 0x04 or negative numbers, map to UNKNOWN
            // instead of throwing.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
