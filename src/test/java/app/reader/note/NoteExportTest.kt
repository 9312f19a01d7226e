/*
 * Exports note and underline items through NoteExporter and checks the resulting text and files.
 * The tests cover the front-matter layout, the ordering and whitespace rules, the time line, the
 * export folder keeping only the latest file, and the file name.
 */
package app.reader.note

import com.solviria.app.reader.widget.note.NoteExporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Note export: the exported file's format, what goes into it, its name and that only the last export is kept. */
@RunWith(RobolectricTestRunner::class)
class NoteExportTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun notesComeBeforeUnderlinesEachAsFrontMatterQuoteAndNote() {
        // The chapter item adds nothing to the output. The second note's blank text and empty book
        // and chapter test what is left out.
        val items = listOf(
            NoteChapterUiState("Chapter 1"),
            UnderlineUiState(quote = "  underlined  ", bookTitle = "Book", chapter = "Chapter 1"),
            NoteUiState(noteText = " my note ", quote = "quoted", bookTitle = "My\n  Book", chapter = "Chapter   1"),
            NoteUiState(noteText = "   ", quote = "blank", bookTitle = "", chapter = ""),
        )
        val text = NoteExporter.exportNotes(app, "n.txt", items).readText()
        // Notes come first, even though the underline is listed before them. Runs of whitespace
        // inside book and chapter collapse to one space, and quotes are trimmed. An empty book or
        // chapter drops its line, and blank note text drops the Note: section. Each block ends
        // with --- and is separated from the next by a blank line.
        assertEquals(
            "---\nbook: My Book\nchapter: Chapter 1\n---\n\n> quoted\n\nNote:\nmy note\n\n---" +
                "\n\n---\n---\n\n> blank\n\n---" +
                "\n\n---\nbook: Book\nchapter: Chapter 1\n---\n\n> underlined\n\n---",
            text
        )
    }

    @Test
    fun aKnownTimeIsALocalIsoLine() {
        // Only the shape is checked, because the local time zone decides the actual digits.
        val text = listOf(UnderlineUiState(quote = "q", updatedAt = 1_700_000_000_000L)).exportNotesMarkdown()
        assertTrue(text, Regex("^---\ntime: \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\n---\n").containsMatchIn(text))
    }

    @Test
    fun onlyTheLatestExportStaysInTheExportFolder() {
        // Each export clears the note_exports folder in cacheDir, so the first file is gone after
        // the second export.
        val first = NoteExporter.exportNotes(app, "a.txt", listOf(UnderlineUiState(quote = "a")))
        val second = NoteExporter.exportNotes(app, "b.txt", listOf(UnderlineUiState(quote = "b")))
        assertFalse(first.exists())
        assertEquals(listOf(second.name), File(app.cacheDir, "note_exports").list()!!.toList())
    }

    @Test
    fun fileNameReplacesForbiddenCharactersAndCapsThePrefix() {
        // The slash and colon become underscores, and the name is followed by -Notes- and a stamp
        // of eight digits and four digits.
        assertTrue(Regex("^A_B_C-Notes-\\d{8}-\\d{4}\\.txt$").matches(NoteExporter.buildFileName("A/B:C", "Notes")))
        val long = NoteExporter.buildFileName("x".repeat(100), "Notes")
        // A 100-character name is cut to its first 80 characters before the dash.
        assertEquals("x".repeat(80) + "-", long.substring(0, 81))
    }
}
