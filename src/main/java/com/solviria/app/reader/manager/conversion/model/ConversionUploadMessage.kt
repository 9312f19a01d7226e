/*
 * Upload message variants; NullConversionConverter reports Book.
 */
package com.solviria.app.reader.manager.conversion.model

enum class ConversionUploadMessage {
    Book,
    Pdf,
    Translation,
}
