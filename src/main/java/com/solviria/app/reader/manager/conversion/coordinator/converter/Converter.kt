/*
 * Contract pairing a ConversionStrategy with a suspend call that converts a book by id and a
 * pre-upload check that returns a TransferError or null.
 */
package com.solviria.app.reader.manager.conversion.coordinator.converter

import android.content.Context
import android.net.Uri
import book.transfer.TransferError
import com.solviria.app.core.model.Result

interface Converter {

    val strategy: ConversionStrategy

    /**
     * TXT 转 EPUB
     */
    suspend fun convert(
        bookId: String,
        localFilePath: String
    ): Result<Any>

    /**
     * 前置检测
     */
    suspend fun checkEnvironment(context: Context, uri: Uri): TransferError?
}
