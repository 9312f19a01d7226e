package com.solviria.app.core.utils.log

/**
 * Log levels in rising order of severity: [value] orders them for the minimum-level filter,
 * [desc] is the letter written in front of each line. NONE is above every level, so a minimum of
 * NONE lets nothing through.
 */
enum class LogLevel(val value: Int, val desc: String) {
    VERBOSE(2, "V"),
    DEBUG(3, "D"),
    INFO(4, "I"),
    WARN(5, "W"),
    ERROR(6, "E"),
    NONE(Int.MAX_VALUE, "N"),
}
