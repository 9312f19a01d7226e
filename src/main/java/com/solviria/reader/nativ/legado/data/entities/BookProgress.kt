package com.solviria.reader.nativ.legado.data.entities

/** Where a reader stands in a book, as synced between devices or sessions. */
data class BookProgress(
    val name: String,
    val author: String,
    val durChapterIndex: Int,
    val durChapterPos: Int,
    val durChapterTime: Long,
    val durChapterTitle: String?,
) {
    constructor(book: Book) : this(
        name = book.name,
        author = book.author,
        durChapterIndex = book.durChapterIndex,
        durChapterPos = book.durChapterPos,
        durChapterTime = System.currentTimeMillis(),
        durChapterTitle = book.durChapterTitle,
    )
}
