/*
 * Copies the bundled PP-OCR detection model, recognition model and label list from app assets into
 * private storage and returns their file paths. getModelFiles is the entry point: it reuses an
 * installed directory when a marker file and non-empty copies are present. Otherwise it stages
 * fresh copies, checks each SHA-256 and moves the staged directory into place. Either way it then
 * deletes sibling directories left by other model versions. The marker is written only after every
 * checksum matches, so its presence separates a finished install from an interrupted one.
 */
package org.readium.r2.pdf.ocr.paddle

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import logging.AppLog

internal object PaddleModelInstaller {
    private const val ASSET_DIRECTORY = "ppocr"
    private const val MODEL_DIRECTORY_NAME = "ppocr-v5-mobile-1"
    private const val DETECTION_MODEL = "PP-OCRv5_mobile_det.nb"
    private const val RECOGNITION_MODEL = "PP-OCRv5_mobile_rec.nb"
    private const val LABELS = "ppocr_keys_ocrv5.txt"
    private const val COMPLETE_MARKER = ".complete"

    /**
     * Maps each asset name to its lowercase hex SHA-256. The keys also decide which files are
     * copied, in insertion order, and which must exist for an install to count as complete.
     */
    private val expectedChecksums = linkedMapOf(
        DETECTION_MODEL to "bee84fdb3d7c5f312a797da81f2dd44c89088c08e1f58a51044a823cddfbd90c",
        RECOGNITION_MODEL to "9d073b3ee01deee358bf929dd8952d4d355c9545f4a93d8070605581b4c21c0c",
        LABELS to "17665d27ed39f0deb82007859992d626d3105d0ee4578c120b7c72138dc04d05",
    )

    /**
     * Synchronized on the singleton so concurrent callers never stage into the same temporary
     * directory at once. Any failed install step throws IllegalStateException, so the returned
     * files are only meant to be used when this returns normally.
     */
    @Synchronized
    fun getModelFiles(context: Context): PaddleModelFiles {
        val modelRoot = File(context.filesDir, "ppocr")
        val modelDirectory = File(modelRoot, MODEL_DIRECTORY_NAME)

        if (isModelDirectoryComplete(modelDirectory)) {
            AppLog.info("PaddleModelInstaller: model files already installed, directory=%s", modelDirectory.absolutePath)
        } else {
            installModels(
                context = context,
                modelRoot = modelRoot,
                modelDirectory = modelDirectory,
            )
        }

        // Runs on both paths, so directories from earlier versions are removed even when nothing
        // was installed this time.
        pruneOldModels(
            modelRoot = modelRoot,
            currentModelDirectory = modelDirectory,
        )

        return PaddleModelFiles(
            detector = File(modelDirectory, DETECTION_MODEL),
            recognizer = File(modelDirectory, RECOGNITION_MODEL),
            labels = File(modelDirectory, LABELS),
        )
    }

    private fun installModels(
        context: Context,
        modelRoot: File,
        modelDirectory: File,
    ) {
        val startedAt = SystemClock.elapsedRealtime()
        AppLog.info("PaddleModelInstaller: model installation started, target=%s", modelDirectory.absolutePath)

        // mkdirs returns false when the directory already exists, which is why isDirectory is
        // checked first.
        if (!modelRoot.isDirectory && !modelRoot.mkdirs()) {
            throw IllegalStateException("Cannot create PP-OCR model root directory: ${modelRoot.absolutePath}")
        }

        // Assets are staged in a temporary directory and moved into place only once all are verified.
        val temporaryDirectory = File(modelRoot, "${MODEL_DIRECTORY_NAME}.tmp")
        // A leftover .tmp directory from an interrupted run is removed first. A failed deletion is
        // only logged here; the exists check below decides whether to abort.
        if (
            temporaryDirectory.exists() &&
            !temporaryDirectory.deleteRecursively()
        ) {
            AppLog.warn("PaddleModelInstaller: failed to delete existing temporary directory: %s", temporaryDirectory.absolutePath)
        }
        if (temporaryDirectory.exists()) {
            throw IllegalStateException("Cannot clean PP-OCR temporary model directory: ${temporaryDirectory.absolutePath}")
        }
        if (!temporaryDirectory.mkdirs()) {
            throw IllegalStateException("Cannot create PP-OCR temporary model directory: ${temporaryDirectory.absolutePath}")
        }

        try {
            expectedChecksums.forEach { (name, expectedSha256) ->
                copyAndVerifyAsset(
                    context = context,
                    name = name,
                    destination = File(temporaryDirectory, name),
                    expectedSha256 = expectedSha256,
                )
            }

            // Created last, after every checksum has passed, so isModelDirectoryComplete rejects a
            // directory whose copy stopped partway.
            val marker = File(temporaryDirectory, COMPLETE_MARKER)
            if (!marker.createNewFile()) {
                throw IllegalStateException("Cannot create PP-OCR installation marker: ${marker.absolutePath}")
            }

            // An existing modelDirectory at this point failed the completeness check, so it is
            // deleted before the staged directory is renamed onto its path.
            if (
                modelDirectory.exists() &&
                !modelDirectory.deleteRecursively()
            ) {
                throw IllegalStateException("Cannot delete incomplete PP-OCR model directory: ${modelDirectory.absolutePath}")
            }
            if (!temporaryDirectory.renameTo(modelDirectory)) {
                throw IllegalStateException("Cannot install PP-OCR models: ${modelDirectory.absolutePath}")
            }
            val duration = SystemClock.elapsedRealtime() - startedAt
            AppLog.info("PaddleModelInstaller: model installation completed, duration=%d ms, target=%s", duration, modelDirectory.absolutePath)
        } finally {
            // Runs after success, when the rename has already removed the temporary directory, and
            // after any exception, so a failed install leaves no staged files. A failed cleanup is
            // only logged so it does not replace the original exception.
            if (
                temporaryDirectory.exists() &&
                !temporaryDirectory.deleteRecursively()
            ) {
                AppLog.warn("PaddleModelInstaller: failed to clean temporary directory: %s", temporaryDirectory.absolutePath)
            }
        }
    }

    private fun copyAndVerifyAsset(
        context: Context,
        name: String,
        destination: File,
        expectedSha256: String,
    ) {
        val copyStartedAt = SystemClock.elapsedRealtime()
        context.assets.open("$ASSET_DIRECTORY/$name").use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
                // Forces the written bytes to storage before hashing and before the later rename.
                output.fd.sync()
            }
        }
        val copyDuration = SystemClock.elapsedRealtime() - copyStartedAt
        AppLog.info("PaddleModelInstaller: asset copied, name=%s, size=%d bytes, duration=%d ms", name, destination.length(), copyDuration)

        val verifyStartedAt = SystemClock.elapsedRealtime()
        val actualSha256 = computeSha256(destination)
        val verifyDuration = SystemClock.elapsedRealtime() - verifyStartedAt
        // A mismatch aborts the whole install, and the finally block in installModels deletes the
        // staged files.
        if (expectedSha256 != actualSha256) {
            throw IllegalStateException(
                "PP-OCR asset checksum mismatch: name=$name, expected=$expectedSha256, actual=$actualSha256",
            )
        }
        AppLog.info("PaddleModelInstaller: asset checksum verified, name=%s, duration=%d ms", name, verifyDuration)
    }

    /**
     * Checks presence and non-zero size only, not checksums, so reuse depends on the marker having
     * been written after verification.
     */
    private fun isModelDirectoryComplete(directory: File): Boolean =
        directory.isDirectory &&
            File(directory, COMPLETE_MARKER).isFile &&
            expectedChecksums.keys.all { name ->
                val file = File(directory, name)
                file.isFile && file.length() > 0L
            }

    private fun pruneOldModels(
        modelRoot: File,
        currentModelDirectory: File,
    ) {
        // listFiles returns null when modelRoot is missing or unreadable, and then nothing is
        // pruned. With the current directory excluded, ppocr-v5-mobile-0 would be deleted while
        // ppocr-v5-mobile-1 is kept.
        val oldModelDirectories = modelRoot.listFiles()
            ?.filter { directory ->
                directory.isDirectory &&
                    directory != currentModelDirectory &&
                    directory.name.startsWith("ppocr-v5-mobile-")
            } ?: return

        oldModelDirectories.forEach { directory ->
            if (directory.deleteRecursively()) {
                AppLog.info("PaddleModelInstaller: old model directory deleted, directory=%s", directory.absolutePath)
            } else {
                AppLog.warn("PaddleModelInstaller: failed to delete old model directory: %s", directory.absolutePath)
            }
        }
    }

    private fun computeSha256(file: File): String {
        if (!file.isFile) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in DEFAULT_BUFFER_SIZE chunks, so a large model file is never held whole in
        // memory.
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters in the same format as
        // expectedChecksums. For example, byte 0x0A becomes "0a".
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
