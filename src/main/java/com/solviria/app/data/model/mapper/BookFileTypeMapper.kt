package com.solviria.app.data.model.mapper

import app.model.MediaType2
import com.solviria.app.data.model.domain.book.BookFileType

/**
 * Maps each BookFileType onto the reader's media type one to one; OTHER carries its custom MIME
 * type and extension through so unknown formats stay identifiable.
 */
fun BookFileType.toReaderBookFileType(): MediaType2 {
    return when (this) {
        is BookFileType.EPUB -> MediaType2.Epub
        is BookFileType.TXT -> MediaType2.Txt
        is BookFileType.PDF -> MediaType2.Pdf
        is BookFileType.OTHER -> MediaType2.Other(customMimeType, customExtension)
        is BookFileType.ZIP -> MediaType2.Zip
        is BookFileType.AZW -> MediaType2.Azw
        is BookFileType.AZW3 -> MediaType2.Azw3
        is BookFileType.DOCX -> MediaType2.Docx
        is BookFileType.FB2 -> MediaType2.Fb2
        is BookFileType.MD -> MediaType2.Markdown
        is BookFileType.MOBI -> MediaType2.Mobi
    }
}
