package data

import app.book.Chapter
import java.io.File
import model.Book

/** One opened TXT book: its record, the file its text is read from, and its chapters in reading order. */
data class TxtBookData(
    val book: Book,
    val file: File,
    val chapters: List<Chapter>,
)
