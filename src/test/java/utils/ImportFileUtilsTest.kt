/*
 * ImportFileUtils counts upload parts, names covers, makes book ids and spots placeholder titles.
 */
package utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Import rules: how a file is cut into 1 MiB upload parts, local ids, cover names, placeholder titles. */
class ImportFileUtilsTest {
    private val mib = 1_048_576L

    @Test
    fun partsRoundUpAndEmptyFilesHaveNone() {
        // Parts round up: 1 byte or exactly 1 MiB is one part, and 2.5 MiB is three.
        assertEquals(1, ImportFileUtils.chunkCount(1, mib))
        assertEquals(1, ImportFileUtils.chunkCount(mib, mib))
        assertEquals(3, ImportFileUtils.calculateChunkCount(2 * mib + mib / 2, mib))
        // A zero-byte file or a zero part size gives null, not a count.
        assertNull(ImportFileUtils.chunkCount(0, mib))
        assertNull(ImportFileUtils.chunkCount(10, 0))
    }

    @Test
    fun coverNameFollowsFileContentNotName() {
        // The cover name follows the second argument, not the file name.
        assertEquals(ImportFileUtils.buildCoverName("a.epub", "abc"), ImportFileUtils.buildCoverName("b.epub", "abc"))
        assertNotEquals(ImportFileUtils.buildCoverName("a.epub", "abc"), ImportFileUtils.buildCoverName("a.epub", "def"))
        assertNotEquals(ImportFileUtils.generateBookId(), ImportFileUtils.generateBookId())
    }

    @Test
    fun genericTitlesDoNotReplaceTheGivenOne() {
        assertTrue(ImportFileUtils.isPlaceholderTitle(null))
        assertTrue(ImportFileUtils.isPlaceholderTitle("  "))
        // Titles are trimmed before the check, and blank or "Unknown" counts as a placeholder.
        assertTrue(ImportFileUtils.isPlaceholderTitle(" Unknown "))
        assertFalse(ImportFileUtils.isPlaceholderTitle("Moby Dick"))
    }
}
