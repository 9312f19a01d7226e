/*
 * Fetches a model package into a sibling ".download" file, resuming from its current length with
 * an HTTP Range request, then checks length and SHA-256 before renaming it onto destination. A
 * partial that is a regular file no longer than descriptor.size is kept, and one already at full
 * size skips the network. Progress is reported as (bytes so far, total), and checkCancelled is
 * called between stages and before each read.
 */
package app.keys

import com.ralravex.offlinetts.ModelPackageException
import com.ralravex.offlinetts.internal.obfuscated.DownloadProgressReporter
import com.ralravex.offlinetts.internal.obfuscated.VerifyingStageReporter
import offlinetts.models.ModelPackageDescriptor
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal object ModelDownloader {
    private val contentRangePattern = Regex("""bytes (\d+)-(\d+)/(\d+)""")

    fun download(
        descriptor: ModelPackageDescriptor,
        destination: File,
        progress: DownloadProgressReporter,
        onVerifying: VerifyingStageReporter,
        checkCancelled: com.ralravex.offlinetts.internal.obfuscated.CancelJobAction,
    ) {
        val partial = File(destination.parentFile, "${destination.name}.download")
        // A directory, or a file longer than descriptor.size, cannot be resumed: with size 100, a
        // 120-byte partial is deleted and the download restarts at 0.
        if (partial.exists() && (!partial.isFile || partial.length() > descriptor.size)) {
            if (!partial.delete()) throw ModelPackageException("Unable to reset partial model package")
        }

        var existingBytes = partial.takeIf { it.isFile }?.length() ?: 0L
        progress.invoke(existingBytes, descriptor.size)

        // A regular partial of exactly descriptor.size skips the request but is still verified
        // below.
        if (existingBytes != descriptor.size || !partial.isFile) {
            checkCancelled()
            val connection = (URL(descriptor.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                requestMethod = "GET"
                setRequestProperty("Accept-Encoding", "identity")
                if (existingBytes > 0) {
                    setRequestProperty("Range", "bytes=$existingBytes-")
                }
            }
            try {
                val responseCode = connection.responseCode
                // Bytes are appended only when a Range was sent and the server answered 206; a 200
                // resends the whole body.
                val isPartial = existingBytes > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL
                if (isPartial) {
                    val range = contentRangePattern.matchEntire(
                        connection.getHeaderField("Content-Range").orEmpty(),
                    )?.destructured
                    val rangeStart = range?.component1()?.toLongOrNull()
                    val rangeEnd = range?.component2()?.toLongOrNull()
                    val rangeTotal = range?.component3()?.toLongOrNull()
                    // For size 1000 with 400 bytes kept, only "bytes 400-999/1000" passes; a
                    // missing or malformed header gives nulls and fails.
                    if (rangeStart != existingBytes || rangeEnd != descriptor.size - 1L || rangeTotal != descriptor.size) {
                        throw ModelPackageException("Model download returned an invalid Content-Range")
                    }
                } else if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw ModelPackageException("Model download failed: HTTP $responseCode")
                }
                // A 200 body overwrites the partial from offset 0, because the stream is then
                // opened without append, so progress is rewound.
                if (!isPartial) {
                    if (existingBytes > 0) {
                        progress.invoke(0L, descriptor.size)
                    }
                    existingBytes = 0L
                }

                connection.inputStream.use { input ->
                    FileOutputStream(partial, isPartial).use { output ->
                        val buffer = ByteArray(8192)
                        var downloaded = existingBytes
                        while (true) {
                            checkCancelled()
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            val remaining = descriptor.size - downloaded
                            // Refusing the chunk before writing it keeps the partial from growing
                            // past descriptor.size.
                            if (read.toLong() > remaining) {
                                throw ModelPackageException("Model download exceeds expected size")
                            }
                            output.write(buffer, 0, read)
                            downloaded += read
                            progress.invoke(downloaded, descriptor.size)
                        }
                    }
                }
                // Checks the file on disk, which catches a stream that ends early.
                if (partial.length() != descriptor.size) {
                    throw ModelPackageException("Model download ended before expected size")
                }
            } finally {
                connection.disconnect()
                // An oversized partial is removed even on failure, while a short one stays for the
                // next call to resume.
                if (partial.isFile && partial.length() > descriptor.size) {
                    partial.delete()
                }
            }
        }

        onVerifying()
        checkCancelled()
        // On a wrong length or hash the partial is deleted, so the next call starts from zero.
        if (partial.length() != descriptor.size || !PackageVerifier.computeSha256(partial).equals(descriptor.sha256, ignoreCase = true)) {
            partial.delete()
            throw ModelPackageException("Downloaded model package checksum mismatch")
        }
        checkCancelled()
        if (!partial.renameTo(destination)) throw ModelPackageException("Unable to store downloaded model package")
    }
}
