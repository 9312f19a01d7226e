/*
 * Builds a Publication whose reading-order links carry each chapter's start and end character
 * offsets as properties, plus a TxtDocumentService over a stub document that returns the given
 * chapter texts by index. The tests call BookmarkLocationResolver's functions on it directly. They
 * cover the candidate chapters around an estimated index, the resolution of an offset with its gap
 * and clamping rules, and the resolution of a bookmark that prefers its stored text when the
 * text's context matches in a candidate chapter.
 */
package com.solviria.app.reader.model.bookmark

import app.book.Chapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.ReadError
import txt.TxtDocument
import txt.TxtDocumentService
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver.TxtResolvedLocation as At

// Where a TXT bookmark lands: by its character offset in the book, or by its stored text.
class BookmarkLocationResolverTest {

    /** Chapters [0,100), [150,250) (a gap between them), [250,400). */
    private val ranges = listOf(0L to 100L, 150L to 250L, 250L to 400L)

    /**
     * chapterCount follows texts, so the offset-only tests get a document of zero chapters while
     * the reading order still lists three.
     */
    private fun book(texts: List<String> = emptyList()): Publication {
        val readingOrder = ranges.mapIndexed { i, (start, end) ->
            Link(Url("ch$i.txt")!!, properties = Properties(mapOf(
                "chapterCharStartOffsetInBook" to start, "chapterCharEndOffsetInBook" to end)))
        }
        val document = object : TxtDocument {
            override val identifier = "b"
            override val title: String? = null
            override val author: String? = null
            override val description: String? = null
            override val publishedDate = 0L
            override val language: String? = null
            override val chapterCount = texts.size
            override val chapters = emptyList<Chapter>()
            override suspend fun extractChapterText(readingOrderIndex: Int): Try<String, ReadError> =
                Try.Success(texts[readingOrderIndex])
        }
        val services = Publication.ServicesBuilder().apply { set(TxtDocumentService::class) { TxtDocumentService(document) } }
        return Publication(Manifest(metadata = Metadata(), readingOrder = readingOrder), servicesBuilder = services)
    }

    @Test
    fun candidatesAreTheEstimateAndItsNeighboursInsideTheBook() {
        val book = book()
        // Estimate 1 yields itself and both neighbours; -3 and 9 lie outside the three chapters
        // and are clamped to the first or last, which lists that chapter and its only neighbour.
        assertEquals(listOf(0, 1, 2), BookmarkLocationResolver.candidateChapterIndices(book, 1))
        assertEquals(listOf(0, 1), BookmarkLocationResolver.candidateChapterIndices(book, -3))
        assertEquals(listOf(1, 2), BookmarkLocationResolver.candidateChapterIndices(book, 9))
    }

    @Test
    fun offsetResolvesInsideItsChapterAndClampsOnlyPastTheEnd() {
        val book = book()
        // 170 lies in [150,250), 20 past its start; 250 ends chapter 1 and starts chapter 2, and
        // resolves to chapter 2, so a chapter's end is exclusive.
        assertEquals(At(1, 20), BookmarkLocationResolver.resolveTxtLocation(book, 170))
        assertEquals(At(2, 0), BookmarkLocationResolver.resolveTxtLocation(book, 250))
        // 120 lies inside the book but between chapters and gets null; 999 lies past the last end,
        // 400, and clamps to chapter 2 at its length, 150.
        assertNull("gap between chapters", BookmarkLocationResolver.resolveTxtLocation(book, 120))
        assertEquals(At(2, 150), BookmarkLocationResolver.resolveTxtLocation(book, 999))
        // An explicit chapter index wins over the offset.
        assertEquals(BookmarkLocationResolver.ChapterGroupMeta(0, "txt:0"),
            BookmarkLocationResolver.groupMetaForTxt(book, 0, 170))
    }

    @Test
    fun storedTextWinsOverTheOffsetOnlyWhenItsContextMatches() = runBlocking {
        val texts = listOf("x".repeat(100), "Once upon a time. Hello world. The end.", "She said: Hello world")
        // Chapter 0 is 100 "x" characters; in chapter 1, "Hello world" follows "Once upon a time.
        // ", 18 characters, hence column 18.
        val book = book(texts)
        // The offset points into chapter 0, the text sits in its neighbour, chapter 1.
        assertEquals(At(1, 18), BookmarkLocationResolver.resolveTxtLocationForBookmark(
            book, charIndex = 10, content = "Hello world", contentBefore = "time. ", contentAfter = ". The"))
        // Chapter 1 holds the words but not with this context, and chapter 2 is no candidate of the
        // offset: the offset location stays.
        assertEquals(At(0, 10), BookmarkLocationResolver.resolveTxtLocationForBookmark(
            book, charIndex = 10, content = "Hello world", contentBefore = "said: ", contentAfter = null))
    }
}
