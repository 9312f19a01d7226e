/*
 * Builds a filename-safe, timestamped name for a book's notes and writes the notes as text into a
 * cache subdirectory. The two public methods are independent: a caller passes the name from
 * buildFileName into exportNotes, which empties note_exports before each write so only the newest
 * export remains.
 */
package com.solviria.app.reader.widget.note

import android.content.Context
import app.reader.note.BaseNoteItem
import app.reader.note.exportNotesMarkdown
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NoteExporter {
    fun buildFileName(bookTitle: String, notesLabel: String): String {
        val base = "$bookTitle-$notesLabel"
        // Replace characters that are not allowed in file names
        val sanitized = base.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
        // A title of 80 or more spaces makes the cut base blank, so the name falls back to
        // notesLabel alone.
        val safeBase = sanitized.ifBlank { notesLabel }
        val timestamp = formatTimestamp(System.currentTimeMillis())
        return "$safeBase-$timestamp.txt"
    }

    fun exportNotes(context: Context, fileName: String, items: List<BaseNoteItem>): File {
        val exportDir = File(context.cacheDir, "note_exports")
        if (!exportDir.exists()) exportDir.mkdirs()
        // Only the latest export is kept in the cache directory
        clearDirectory(exportDir)
        val file = File(exportDir, fileName)
        val content = items.exportNotesMarkdown()
        file.writeText(content, Charsets.UTF_8)
        return file
    }

    private fun clearDirectory(dir: File) {
        // listFiles gives null when the directory cannot be listed, and then nothing is deleted.
        dir.listFiles()?.forEach { file ->
            file.deleteRecursively()
        }
    }

    private fun formatTimestamp(timeMillis: Long): String {
        val formatter = SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault())
        return formatter.format(Date(timeMillis))
    }
}
