package app.keys

import com.ralravex.offlinetts.ModelPackageException
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

/** The files the offline engine (OfflineSpeechSynthesizer) loads from a model directory. */
private val REQUIRED_MODEL_FILES = setOf(
    "tokens.txt",
    "encoder.int8.onnx",
    "decoder.int8.onnx",
    "vocos_24khz.onnx",
    "lexicon.txt",
)

/** Whether [files] (paths relative to the model directory, '/'-separated) hold every file the engine loads. */
internal fun PackageVerifier.isValidFileSet(files: Set<String>): Boolean =
    files.containsAll(REQUIRED_MODEL_FILES) && files.any { it.startsWith("espeak-ng-data/") }

/**
 * Unpacks the model package [packageFile] into [destination] and returns each unpacked file's
 * relative path and size. [password] opens an encrypted package. Throws ModelPackageException
 * when the package cannot be unpacked or lacks a model file.
 */
internal fun PackageVerifier.collectFileSizes(packageFile: File, destination: File, password: CharArray?): Map<String, Long> {
    if (!destination.mkdirs() && !destination.isDirectory) {
        throw ModelPackageException("Unable to create model staging directory")
    }
    try {
        ZipFile(packageFile, password).use { it.extractAll(destination.path) }
    } catch (error: ZipException) {
        throw ModelPackageException("Unable to unpack model package", error)
    }
    val sizes = destination.walkTopDown()
        .filter { it.isFile }
        .associate { it.relativeTo(destination).invariantSeparatorsPath to it.length() }
    if (!isValidFileSet(sizes.keys)) throw ModelPackageException("Model package is missing model files")
    return sizes
}
