package com.solviria.app.reader.page.bean

/** What started a jump in the book; a "jump back" prompt names it. */
enum class JumpTriggerSource {
    BOOKMARK,
    CATALOG,
    NOTE,
    PROGRESS,
    OTHER,
}
