/*
 * String-coded email binding states, with a nullable lookup and a variant that defaults to
 * UNKNOWN.
 */
package com.solviria.app.data.model.enums

enum class EmailBindState(val value: String) {
    UNKNOWN("unknown"),
    NOT_BIND("NOT_BIND"),
    BOUND_NEED_PASSWORD("BOUND_NEED_PASSWORD"),
    BOUND("BOUND");

    /**
     * Matching is exact and case-sensitive, so null or "bound" gives null from fromValue and
     * UNKNOWN from fromValueOrDefault.
     */
    companion object {
        /**
         * 根据字符串 value 解析 Enum
         */
        fun fromValue(value: String?): EmailBindState? =
            EmailBindState.entries.find { it.value == value }

        /** 解析失败时返回默认值 */
        fun fromValueOrDefault(value: String?): EmailBindState =
            fromValue(value) ?: UNKNOWN
    }

}
