package com.solviria.app.reader.page.bean

/** Text format of a book read through the native (web book) reader. */
enum class BookFormat {
    EPUB,
    TXT,
}
