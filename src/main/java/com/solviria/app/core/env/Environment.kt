package com.solviria.app.core.env

/**
 * 运行环境枚举
 *
 * @param value 环境标识符，用于key前缀
 */
enum class Environment(val value: String) {
    /**
     * 生产环境
     */
    PRO("pro"),

    /**
     * 预发布环境
     */
    PRE("pre"),

    /**
     * 测试环境
     */
    TEST("test"),
    ;

    companion object {
        /**
         * 根据字符串value获取对应的环境
         * @param value 环境标识符
         * @return 对应的环境，如果找不到则返回null
         */
        fun fromValue(value: String): Environment? {
            // Exact, case-sensitive match on value, so "PRO" gives null and only "pro" gives PRO.
            return values().find { it.value == value }
        }
    }
}
