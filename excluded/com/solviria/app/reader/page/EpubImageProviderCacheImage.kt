/*
 * Turns an EPUB image source into a local file. Remote sources go straight to the provider's
 * remote-file lookup. Local ones are copied once from the book into the app cache directory and
 * reused after that.
 */
package com.solviria.app.reader.page

import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/** Returns a local cache File for the EPUB image [src], copying it from the book into the cache directory if needed. */
private suspend fun cacheImage(src: String, book: Book): File {
    val p = ReaderRepository.EpubImageProvider
    if (p.accessIsRemote(src)) return p.accessRemoteFile(src)
    val cleanHash = src.hashCode().toString()
    val cleanExt = src.substringAfterLast('/').takeLast(40)
    // The key joins the source's hash code with up to the last 40 characters of its final path
    // segment, so "OEBPS/img/a.png" becomes "<hash>_a.png" and two sources with the same hash but
    // different file names get different files.
    val cacheKey = "${cleanHash}_${cleanExt}"
    val cacheFile = File(ReaderRepository.getApp().cacheDir, "epub_img_$cacheKey")
    // An empty cache file counts as missing, so a copy that left a zero-length file is done again.
    if (!cacheFile.exists() || cacheFile.length() == 0L) {
        val stream = p.accessImageStream(book, src)
            ?: throw FileNotFoundException("EPUB image not found src=$src")
        val tmpFile = File.createTempFile("epub_img_", ".tmp", cacheFile.parentFile)
        try {
            stream.use { input -> tmpFile.outputStream().use { output -> input.copyTo(output) } }
            // The image is copied into the temp file first and then renamed, so the cache name
            // never points at a half-written copy.
            if (!tmpFile.renameTo(cacheFile)) throw IOException("Cannot store EPUB image src=$src")
        } finally {
            tmpFile.delete()
        }
    }
    return cacheFile
}
