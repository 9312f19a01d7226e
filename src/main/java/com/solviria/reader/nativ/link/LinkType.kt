package com.solviria.reader.nativ.link

/** What tapping a link in the native reader does (see AnchorTable.resolve). */
enum class LinkType {
    /** A jump to a place in the book. */
    Internal,

    /** A web address, opened outside the reader. */
    External,

    /** A footnote shown in a popup. */
    FootnotePopup,

    /** A footnote reached by jumping to it. */
    FootnoteJump,
}
