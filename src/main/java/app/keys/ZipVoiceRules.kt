/*
 * Copies the bundled zh ZipVoice rule files from assets into no-backup storage and returns their
 * absolute paths joined by commas, in ruleFiles order. A file is rewritten through AtomicFile only
 * when its bytes differ from the asset, and the method is synchronized so concurrent callers never
 * write the same files at once.
 */
package app.keys

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream

object ZipVoiceRules {
    private val ruleFiles = listOf(
        "phone-zh.fst",
        "date-zh.fst",
        "number-zh.fst",
    )

    @Synchronized
    fun extractRules(context: Context): String {
        val rulesDirectory =
            File(context.noBackupFilesDir, "offline-tts/sdk/rules/zipvoice/zh")
        check(rulesDirectory.isDirectory || rulesDirectory.mkdirs()) {
            "Unable to create ZipVoice rules directory"
        }

        return ruleFiles.map { fileName ->
            val file = File(rulesDirectory, fileName)
            val atomicFile = AtomicFile(file)
            // Asset read failures are wrapped in IllegalStateException naming the file.
            val bytes = try {
                context.assets.open("zipvoice/zh/$fileName").use { it.readBytes() }
            } catch (error: Exception) {
                throw IllegalStateException("Unable to extract ZipVoice rule $fileName", error)
            }

            // Length is compared first, so a file of another size is rewritten without being read;
            // a file that cannot be read counts as stale.
            val isCurrent =
                file.isFile &&
                    file.length() == bytes.size.toLong() &&
                    runCatching {
                        bytes.contentEquals(atomicFile.openRead().use { it.readBytes() })
                    }.getOrDefault(false)
            if (!isCurrent) {
                var output: FileOutputStream? = null
                try {
                    output = atomicFile.startWrite()
                    output.write(bytes)
                    atomicFile.finishWrite(output)
                } catch (error: Exception) {
                    if (output != null) {
                        // failWrite discards the unfinished write, leaving the previous file in
                        // place.
                        atomicFile.failWrite(output)
                    }
                    throw IllegalStateException("Unable to extract ZipVoice rule $fileName", error)
                }
            }
            check(file.isFile && file.canRead() && file.length() > 0) {
                "ZipVoice rule is not readable: $fileName"
            }
            // Paths are joined with commas, so a comma inside a path would split it into two
            // entries.
            check(!file.absolutePath.contains(',')) { "ZipVoice rule path contains a comma" }
            file.absolutePath
        }.joinToString(",")
    }
}
