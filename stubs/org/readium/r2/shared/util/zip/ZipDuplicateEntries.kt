// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; reads a ZIP whose entry names repeat, keeping one entry per name.
package org.readium.r2.shared.util.zip

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.readium.r2.shared.util.file.FileResource
import org.readium.r2.shared.util.resource.Resource

/** Which of several ZIP entries with the same name is kept. */
public enum class ZipDuplicateEntryPolicy { First, Last }

/**
 * This ZIP file read entry by entry (local headers, in file order) and written anew with one entry
 * per name, the first or the last one seen as [policy] says; the result is a temporary file.
 */
public fun FileResource.withDuplicateZipEntries(policy: ZipDuplicateEntryPolicy): Resource {
    val entries = LinkedHashMap<String, ByteArray>()
    ZipInputStream(file.inputStream().buffered()).use { zip ->
        while (true) {
            val entry = zip.nextEntry ?: break
            if (!entry.isDirectory && (policy == ZipDuplicateEntryPolicy.Last || entry.name !in entries)) {
                entries.remove(entry.name)
                entries[entry.name] = zip.readBytes()
            }
        }
    }
    val out = File.createTempFile("dedup", ".zip").apply { deleteOnExit() }
    ZipOutputStream(out.outputStream().buffered()).use { zip ->
        // "mimetype" first, as EPUB readers expect.
        entries.entries.sortedBy { if (it.key == "mimetype") 0 else 1 }.forEach { (name, bytes) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }
    return FileResource(out)
}
