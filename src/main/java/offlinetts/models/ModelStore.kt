/*
 * Manages model storage under the app's no-backup directory. Unpacked versions live in
 * models/<id>/<version>, downloaded package files in packages/<id>/<version>, and the active model
 * is recorded in current-descriptor.json. An install unpacks a package into a .stage- directory
 * and writes a manifest of file sizes. It then renames the staging directory into place, records
 * the descriptor and prunes every other version. A lookup reverses this by checking the manifest
 * against the descriptor and the files on disk, and all storage work runs under one lock shared by
 * every instance.
 */
package offlinetts.models

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import app.keys.DefaultKeyProvider
import app.keys.KeyProvider
import app.keys.PackageVerifier
import app.keys.collectFileSizes
import app.keys.isValidFileSet
import com.ralravex.offlinetts.ModelPackageException
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * keyProvider is called with the model id and version at install time, and its result goes to
 * PackageVerifier.collectFileSizes together with the package file.
 */
internal class ModelStore(
    private val context: Context,
    private val keyProvider: KeyProvider = DefaultKeyProvider,
) {
    /**
     * The path is computed from the context on each access; directories are only created when a
     * write needs them.
     */
    private val rootDirectory: File
        get() = File(context.noBackupFilesDir, "offline-tts/sdk")

    private val currentDescriptorFile: File
        get() = File(rootDirectory, "current-descriptor.json")

    /**
     * Deletes staging directories left by installs that did not finish, on the IO dispatcher and
     * under the shared lock.
     */
    suspend fun initializeAsync() = withContext(Dispatchers.IO) {
        synchronized(lock) { deleteStagingDirectories() }
    }

    fun writeDescriptor(descriptor: ModelPackageDescriptor) {
        synchronized(lock) {
            val file = currentDescriptorFile
            val directory = rootDirectory
            // mkdirs returns false when the directory already exists, so existence is checked
            // first; AtomicFile needs the parent directory to exist.
            if (!directory.exists() && !directory.mkdirs()) {
                throw ModelPackageException("Unable to create installed model descriptor directory")
            }
            // readCurrentDescriptor requires schemaVersion 1. The nested package object is
            // written, but only modelId and version are read back.
            val payload = JSONObject()
                .put("schemaVersion", 1)
                .put("modelId", descriptor.modelId)
                .put("profile", descriptor.profile)
                .put("version", descriptor.version)
                .put(
                    "package",
                    JSONObject()
                        .put("name", descriptor.packageName)
                        .put("url", descriptor.url)
                        .put("sha256", descriptor.sha256)
                        .put("size", descriptor.size),
                )
                .toString()
            val bytes = payload.toByteArray(Charsets.UTF_8)
            // Because of AtomicFile, a reader using openRead gets either the previous descriptor
            // or the complete new one, never a half-written file.
            val atomicFile = AtomicFile(file)
            val output = try {
                atomicFile.startWrite()
            } catch (error: Exception) {
                throw ModelPackageException("Unable to open installed model descriptor", error)
            }
            try {
                output.write(bytes)
                atomicFile.finishWrite(output)
            } catch (error: Exception) {
                // failWrite discards the partial output before the error is rethrown, wrapped in
                // ModelPackageException.
                atomicFile.failWrite(output)
                throw ModelPackageException("Unable to persist installed model descriptor", error)
            }
        }
    }

    fun readCurrentDescriptor(): InstalledModel? {
        synchronized(lock) {
            // A missing file, unparsable JSON, a schemaVersion other than 1, or a blank id or
            // version all give null instead of an error.
            return try {
                val payload = AtomicFile(currentDescriptorFile).openRead()
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                val root = JSONObject(payload)
                val modelId = root.optString("modelId")
                val version = root.optString("version")
                if (root.optInt("schemaVersion") != 1 || modelId.isBlank() || version.isBlank()) null
                else InstalledModel(modelId, version)
            } catch (error: Exception) {
                null
            }
        }
    }

    suspend fun installWithProgress(
        descriptor: ModelPackageDescriptor,
        progress: ((ModelPreparationProgress) -> Unit)? = null,
    ): ModelPackage {
        val startedAt = SystemClock.elapsedRealtime()
        // The lookup and the install run as one step under the shared lock, so a concurrent caller
        // waits and then finds the finished copy instead of installing it again.
        return withContext(Dispatchers.IO) {
            synchronized(lock) {
                // An existing valid install is reused; otherwise the package file is read from
                // packages/<id>/<version>/<sanitized package name>.
                loadInstalledModel(descriptor)
                    ?: installFromFile(descriptor, File(packageDirectory(descriptor), descriptor.packageName.sanitized()))
            }
        }
    }

    private fun loadInstalledModel(descriptor: ModelPackageDescriptor): ModelPackage? {
        // This is the same path that installFromFile publishes to.
        val directory = File(
            File(File(rootDirectory, "models"), descriptor.modelId.sanitized()),
            descriptor.version.sanitized(),
        )
        val loaded = try {
            val manifest = JSONObject(
                File(directory, ".ralravex-model.json").readText(Charsets.UTF_8),
            )
            val filesObject = manifest.optJSONObject("files")
            // The manifest must match this descriptor exactly. The digest comparison ignores case,
            // so an upper-case digest matches a lower-case one.
            if (manifest.optInt("schemaVersion") != 1 ||
                manifest.optString("modelId") != descriptor.modelId ||
                manifest.optString("version") != descriptor.version ||
                !manifest.optString("packageSHA256").equals(descriptor.sha256, ignoreCase = true) ||
                filesObject == null || filesObject.length() == 0
            ) {
                return null
            }
            val manifestFiles = filesObject.keys().asSequence().toSet()
            if (!PackageVerifier.isValidFileSet(manifestFiles)) return null
            for (path in manifestFiles) {
                val parts = path.split('/')
                // A path is rejected if it has an empty, '.' or '..' segment or contains a
                // backslash. For example, 'voices/a.bin' passes, while 'voices//a.bin' and '../x'
                // fail.
                if (path.isEmpty() || parts.any { it.isEmpty() || it == "." || it == ".." } || path.contains('\\')) return null
                val file = File(directory, path)
                // Only sizes are rechecked, not content. A missing file, a directory, or a size
                // that differs from the manifest fails; a non-numeric entry reads as -1 and fails
                // too.
                if (!file.isFile || file.length() != filesObject.optLong(path, -1L)) return null
            }
            true
        } catch (error: Exception) {
            // Any IO or JSON error counts as not installed, so the caller installs the package
            // again.
            false
        }
        if (!loaded) return null
        // A found model becomes current: its descriptor is rewritten and all other versions are
        // pruned.
        writeDescriptor(descriptor)
        pruneOldVersions(directory)
        return ModelPackage(directory, context.applicationContext)
    }

    private fun deleteStagingDirectories() {
        // listFiles returns null when models does not exist, so the call then does nothing.
        File(rootDirectory, "models").listFiles()
            ?.filter { it.name.startsWith(".stage-") }
            ?.forEach { it.deleteRecursively() }
    }

    private fun packageDirectory(descriptor: ModelPackageDescriptor): File =
        File(File(File(rootDirectory, "packages"), descriptor.modelId.sanitized()), descriptor.version.sanitized())

    private fun installFromFile(descriptor: ModelPackageDescriptor, file: File): ModelPackage {
        val modelsRoot = File(rootDirectory, "models")
        // mkdirs also returns false for an existing directory, so failure is reported only when
        // the path still is not a directory.
        if (!modelsRoot.mkdirs() && !modelsRoot.isDirectory) {
            throw ModelPackageException("Unable to create model directory")
        }
        // The .stage- prefix lets deleteStagingDirectories find this directory and makes
        // pruneOldVersions skip it.
        val staging = File(modelsRoot, ".stage-${UUID.randomUUID()}")
        val finalDirectory = File(File(rootDirectory, "models"), descriptor.modelId.sanitized())
            .let { File(it, descriptor.version.sanitized()) }
        val parent = finalDirectory.parentFile ?: throw ModelPackageException("Model version directory has no parent")
        try {
            // Unpacks the package into staging and returns a map from relative path to size, which
            // the manifest records.
            val fileSizes = PackageVerifier.collectFileSizes(file, staging, keyProvider(descriptor.modelId, descriptor.version))
            writeManifest(staging, descriptor, fileSizes)
            if (!parent.mkdirs() && !parent.isDirectory) throw ModelPackageException("Unable to create model version directory")
            // A leftover directory at the target, such as one that loadInstalledModel rejected, is
            // removed so the rename can take its place.
            if (finalDirectory.exists() && !finalDirectory.deleteRecursively()) {
                throw ModelPackageException("Unable to replace invalid model directory")
            }
            if (!staging.renameTo(finalDirectory)) {
                throw ModelPackageException("Unable to publish model directory")
            }
            try {
                writeDescriptor(descriptor)
            } catch (error: Exception) {
                // If the descriptor cannot be written, the published directory is removed again
                // and the original error is rethrown.
                finalDirectory.deleteRecursively()
                throw error
            }
            pruneOldVersions(finalDirectory)
            return ModelPackage(finalDirectory, context.applicationContext)
        } finally {
            // After a successful rename the staging path no longer exists, so this only cleans up
            // after a failed install.
            staging.deleteRecursively()
        }
    }

    /**
     * Takes no lock itself; the internal callers already hold it. Removes all package files, then
     * every version directory in every model except currentVersion. For example, keeping
     * models/a/2 deletes models/a/1 and models/b/1. A model directory whose listing is empty or
     * null is deleted, and errors are ignored.
     */
    fun pruneOldVersions(currentVersion: File) {
        runCatching { File(rootDirectory, "packages").deleteRecursively() }
        runCatching {
            File(rootDirectory, "models").listFiles()?.forEach { modelRoot ->
                if (!modelRoot.isDirectory || modelRoot.name.startsWith(".stage-")) return@forEach
                modelRoot.listFiles()?.forEach { version ->
                    if (version != currentVersion) version.deleteRecursively()
                }
                if (modelRoot.listFiles()?.isEmpty() != false) modelRoot.delete()
            }
        }
    }

    companion object {
        /**
         * The lock lives in the companion, so every ModelStore in the process synchronizes on the
         * same object.
         */
        private val lock = Any()

        // The storage lock and layout, for ModelPreparationTask and ClearModelStorageAction.
        fun storageLock(): Any = lock
        fun rootDirectory(store: ModelStore): File = store.rootDirectory
        fun packageDirectory(store: ModelStore, descriptor: ModelPackageDescriptor): File = store.packageDirectory(descriptor)
        fun packageFileName(store: ModelStore, packageName: String): String = packageName.sanitized()
        fun prepareStorage(store: ModelStore) = store.deleteStagingDirectories()
        fun findInstalledModel(store: ModelStore, descriptor: ModelPackageDescriptor): ModelPackage? = store.loadInstalledModel(descriptor)
        fun installPackage(store: ModelStore, descriptor: ModelPackageDescriptor, file: File): ModelPackage = store.installFromFile(descriptor, file)

        // Turns the string into a safe path segment; a changed or reserved result gets a short hash suffix.
        private fun String.sanitized(): String {
            // Keeps ASCII letters, digits, '.', '_' and '-' and maps every other character to '-'.
            // The result is cut to 100 characters, and an empty result becomes '-'.
            val safe = map {
                if (it.isLetterOrDigit() && it.code < 128 || it in "._-") it else '-'
            }
                .joinToString("")
                .take(100)
                .ifEmpty { "-" }
            // A string that needs no change is returned as is. Otherwise, for example, 'a/b'
            // becomes 'a-b-' plus 16 hex digits from the first 8 bytes of its SHA-256, so inputs
            // that clean to the same text are unlikely to share a name.
            if (safe == this && safe != "." && safe != "..") return safe
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(toByteArray(Charsets.UTF_8))
                .take(8)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            return "$safe-$digest"
        }

        private fun writeManifest(destination: File, descriptor: ModelPackageDescriptor, files: Map<String, Long>) {
            val filesJson = JSONObject()
            files.forEach { (name, size) -> filesJson.put(name, size) }
            val manifest = JSONObject()
                .put("schemaVersion", 1)
                .put("modelId", descriptor.modelId)
                .put("version", descriptor.version)
                .put("packageSHA256", descriptor.sha256)
                .put("files", filesJson)
            // The manifest is written into staging before the rename, so it is published together
            // with the files it lists.
            File(destination, ".ralravex-model.json").writeText(manifest.toString(), Charsets.UTF_8)
        }
    }
}
