/*
 * Two reader modes, each paired with the string value it carries.
 */
package com.solviria.app.reader.data.cbas.reader

enum class ModeType(val value: String) {
    LISTENING("listening_mode"),
    READ("read_mode")
}
