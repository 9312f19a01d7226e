/*
 * Copies or reads files bundled in the app's assets through the Context's AssetManager, and logs
 * every failure through ReaderLogger instead of throwing. copyAssetToFile returns the written
 * File, or null after an error. readAssetText returns the whole asset as a String, or an empty
 * string after an error.
 */
package com.solviria.app.core.utils

import android.content.Context
import android.util.Log
import app.log.ReaderLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object AssetUtils {
    fun copyAssetToFile(
        context: Context,
        assetFileName: String,
        outputDir: File,
        outputFileName: String,
    ): File? {
        // These are declared outside the try so the finally block can close whichever streams were
        // opened.
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            val outFile = File(outputDir, outputFileName)

            // An existing file is returned as it is, even if its content is partial or out of
            // date. A copy that fails partway with an error is deleted.
            if (outFile.exists()) {
                ReaderLogger.warn("AssetUtils", "copyFileFromAssetsToInternalStorage: outputFile exists path=${outFile.absolutePath}")
                return outFile
            } else {
                inputStream = context.assets.open(assetFileName)
                outputStream = FileOutputStream(outFile)
                // The copy runs in 1024-byte chunks. read returns -1 at the end of the stream, and
                // only the first length bytes of each chunk are written.
                val buffer = ByteArray(1024)
                var length: Int
                while (inputStream.read(buffer).also { length = it } != -1) {
                    outputStream.write(buffer, 0, length)
                }
            }

            return outFile
        } catch (e: Exception) {
            ReaderLogger.error("AssetUtils", Log.getStackTraceString(e))
            // A non-null output stream means the target file was created, so only then is it
            // deleted.
            if (outputStream != null) {
                File(outputDir, outputFileName).delete()
            }
        } finally {
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (e: IOException) {
                ReaderLogger.error("AssetUtils", Log.getStackTraceString(e))
            }
        }
        return null
    }

    fun readAssetText(
        context: Context,
        fileName: String,
    ): String {
        return try {
            context.assets
                .open(fileName)
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            ReaderLogger.error("AssetUtils", Log.getStackTraceString(e))
            ""
        }
    }
}
