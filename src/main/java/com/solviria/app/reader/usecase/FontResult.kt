/*
 * Sealed outcomes of a font operation: Success carries the font, while Duplicate,
 * UnsupportedFormat and Failed (with an optional cause) carry none.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.reader.data.model.ReaderFont

internal sealed interface FontResult {

    data object Duplicate : FontResult

    data class Failed(val cause: Throwable? = null) : FontResult

    data class Success(val font: ReaderFont) : FontResult

    data object UnsupportedFormat : FontResult
}
