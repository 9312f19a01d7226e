/*
 * Names the three CSS handling modes; its companion object declares no members.
 */
package com.solviria.reader.nativ.css.override

enum class NativeCssMode {
    READER, PRESERVE_BOOK, DATA_SAVER_FONT;

    companion object
}
