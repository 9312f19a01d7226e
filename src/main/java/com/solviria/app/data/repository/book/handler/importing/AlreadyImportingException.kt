/*
 * Exception reporting that a book is already importing, with its current step and progress in the
 * message; a null step prints as "step=null".
 */
package com.solviria.app.data.repository.book.handler.importing

data class AlreadyImportingException(
    val bookId: String,
    val progress: Int,
    val step: UploadStep?
) : Exception(
    "Book $bookId is already importing: step=$step, progress=$progress"
)
