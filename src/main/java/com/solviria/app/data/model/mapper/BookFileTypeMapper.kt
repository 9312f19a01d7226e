/*
 * Maps each app-side BookFileType onto the matching reader-side ReaderBookFileType, so a book's
 * format can be handed to the reader.
 */
package com.solviria.app.data.model.mapper

import app.model.ReaderBookFileType
import com.solviria.app.data.model.domain.book.BookFileType

fun BookFileType.toReaderBookFileType(): ReaderBookFileType {
    // The when has no else branch, so a new BookFileType variant must be mapped here before this
    // compiles. Only OTHER carries data: its custom MIME type and extension pass straight through.
    return when (this) {
        is BookFileType.EPUB -> ReaderBookFileType.Epub
        is BookFileType.TXT -> ReaderBookFileType.Txt
        is BookFileType.PDF -> ReaderBookFileType.Pdf
        is BookFileType.OTHER -> ReaderBookFileType.Other(customMimeType, customExtension)
        is BookFileType.ZIP -> ReaderBookFileType.Zip
        is BookFileType.AZW -> ReaderBookFileType.Azw
        is BookFileType.AZW3 -> ReaderBookFileType.Azw3
        is BookFileType.DOCX -> ReaderBookFileType.Docx
        is BookFileType.FB2 -> ReaderBookFileType.Fb2
        is BookFileType.MD -> ReaderBookFileType.Markdown
        is BookFileType.MOBI -> ReaderBookFileType.Mobi
    }
}
