/*
 * Implements a converter that never converts: convert returns Result.Idle without touching its
 * arguments, and checkEnvironment reports any URI as an unsupported file type.
 */
package com.solviria.app.reader.manager.conversion.coordinator.converter

import android.content.Context
import android.net.Uri
import book.transfer.TransferError
import com.solviria.app.core.model.Result

class IdleBookConverter : Converter {
    private val delegate: ConversionStrategy = NullConversionConverter

    /**
     * Always the shared NullConversionConverter object, so strategy calls here do nothing.
     */
    override val strategy: ConversionStrategy get() = delegate

    override suspend fun convert(bookId: String, localFilePath: String): Result<Any> {
        // Do nothing
        return Result.Idle
    }

    // Return a generic unsupported error.
    override suspend fun checkEnvironment(context: Context, uri: Uri): TransferError =
        TransferError.UnSupportFileType(uri.toString())
}
