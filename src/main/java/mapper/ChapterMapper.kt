/*
 * Copies every field of a chapter one-to-one, by name, between the stored row and the engine's
 * model, in both directions. The only value changed on the way is the id written out, which is
 * clamped to zero or more. A field added to both classes must be listed in both functions, or its
 * value will not survive a save and reload.
 */
package mapper

import app.book.Chapter
import org.readium.r2.shared.data.db.entity.BookChapterEntity

/** Converts a TXT chapter between its database row and [Chapter]. */
object ChapterMapper {
    /**
     * Takes every value as stored, with no checks, so the byte and character offset ranges, parent
     * and level come back exactly as saved. Paired with toEntity, a chapter with a positive id
     * round-trips unchanged.
     */
    fun fromEntity(entity: BookChapterEntity): Chapter = Chapter(
        id = entity.id,
        title = entity.title,
        beforeTitleContent = entity.beforeTitleContent,
        isPreface = entity.isPreface,
        isGeneratedWithoutPattern = entity.isGeneratedWithoutPattern,
        bookId = entity.bookId,
        chapterIndex = entity.chapterIndex,
        wordCount = entity.wordCount,
        chapterByteStartOffsetInBook = entity.chapterByteStartOffsetInBook,
        chapterByteEndOffsetInBook = entity.chapterByteEndOffsetInBook,
        chapterCharStartOffsetInBook = entity.chapterCharStartOffsetInBook,
        chapterCharEndOffsetInBook = entity.chapterCharEndOffsetInBook,
        parentId = entity.parentId,
        level = entity.level,
    )

    /** A chapter never saved (id <= 0) gets id 0, so Room generates one. */
    fun toEntity(chapter: Chapter): BookChapterEntity = BookChapterEntity(
        id = chapter.id.coerceAtLeast(0L),
        title = chapter.title,
        beforeTitleContent = chapter.beforeTitleContent,
        isPreface = chapter.isPreface,
        isGeneratedWithoutPattern = chapter.isGeneratedWithoutPattern,
        bookId = chapter.bookId,
        chapterIndex = chapter.chapterIndex,
        wordCount = chapter.wordCount,
        chapterByteStartOffsetInBook = chapter.chapterByteStartOffsetInBook,
        chapterByteEndOffsetInBook = chapter.chapterByteEndOffsetInBook,
        chapterCharStartOffsetInBook = chapter.chapterCharStartOffsetInBook,
        chapterCharEndOffsetInBook = chapter.chapterCharEndOffsetInBook,
        parentId = chapter.parentId,
        level = chapter.level,
    )
}
