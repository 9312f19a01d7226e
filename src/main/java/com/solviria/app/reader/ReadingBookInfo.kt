/*
 * An immutable record of a book to read, in which the import state, cover, native-id flag and
 * local path must always be given.
 */
package com.solviria.app.reader

import app.model.ReaderBookFileType

data class ReadingBookInfo(
    val bookId: String? = null,
    val author: String? = null,
    val title: String? = null,
    val type: ReaderBookFileType? = null,
    val importState: ReaderImportState,
    val bookCover: String,
    val isBookIdNative: Boolean,
    val localFilePath: String?
)
