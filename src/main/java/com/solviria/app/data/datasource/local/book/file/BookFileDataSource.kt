/*
 * Declares the file steps for importing a book from a Uri: reading its metadata, checking whether
 * its extension needs conversion, and copying it into app storage.
 */
package com.solviria.app.data.datasource.local.book.file

import android.content.Context
import android.net.Uri
import com.solviria.app.core.utils.UriMetadata
import java.io.File

interface BookFileDataSource {
    suspend fun resolveUriMetadata(context: Context, uri: Uri): UriMetadata
    fun shouldConvertExtension(extension: String):  Boolean
    suspend fun copyUriToAppDir(context: Context, uriMetadata: UriMetadata): File
}
