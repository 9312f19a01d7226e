package com.solviria.app.reader

/** What the reader shows about the open book: its name, author and cover (empty strings when unknown). */
data class BookDisplayInfo(
    val bookName: String,
    val author: String,
    val coverUrl: String,
)
