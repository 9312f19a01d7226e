package com.solviria.app.reader

/** An online book put on the bookshelf: the id it is stored under. */
data class AddToShelfResult(val bookId: String)
