/*
 * Implements book file handling with UriFileUtils and BookFileType. Metadata is read straight from
 * the Uri, and the conversion check maps the extension to a file type first. Copying runs on the
 * IO dispatcher into the APK directory, under a name built from the file's MD5 and extension, so
 * files with the same MD5 and extension map to the same name.
 */
package com.solviria.app.data.datasource.local.book.file

import android.content.Context
import android.net.Uri
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.core.utils.UriMetadata
import com.solviria.app.data.model.domain.book.BookFileType
import fileutils.FileNameUtils
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.storage.CacheDirectories

class BookFileLocalSource(
    private val appDirectoryManager: CacheDirectories,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BookFileDataSource {
    override suspend fun resolveUriMetadata(context: Context, uri: Uri): UriMetadata {
        return with(UriFileUtils) { context.getUriMetadata(uri) }
    }

    override fun shouldConvertExtension(extension: String): Boolean {
        return BookFileType.shouldConvertType(BookFileType.fromExtension(extension))
    }
    override suspend fun copyUriToAppDir(
        context: Context,
        uriMetadata: UriMetadata
    ): File {
        return withContext(ioDispatcher) {
            val dir = appDirectoryManager.getApkDir(context)
            val copiedFileName = FileNameUtils.buildFileName(uriMetadata.md5, uriMetadata.extension)
            ReaderLogger.info(
                TAG,
                "copyUriToAppDir: copiedDir=$dir, copiedFileName=$copiedFileName"
            )
            // The File that copyToFile returns is what withContext hands back to the caller.
            with(UriFileUtils) { context.copyToFile(
                uri = uriMetadata.originalUri,
                targetDir = dir,
                targetFileName = copiedFileName
            ) }
        }
    }

    companion object {
        private const val TAG = "BookFileLocalSource"
    }
}
