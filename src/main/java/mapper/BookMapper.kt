package mapper

import model.Book
import org.readium.r2.shared.data.db.entity.BookEntity

/** Converts a TXT book between its database row and the engine's [Book]. */
object BookMapper {
    fun fromEntity(entity: BookEntity): Book = Book(
        id = entity.id,
        path = entity.filePath,
        name = entity.title,
        md5 = entity.fileMd5,
        lastModified = entity.lastModified,
        length = entity.length,
        charsetName = entity.charset,
        chapterCount = entity.totalChapterNum,
        wordCount = entity.totalWordCount,
        tocRule = entity.tocRule,
        language = entity.language,
    )

    /** A book never saved (id <= 0) gets id 0, so Room generates one. */
    fun toEntity(book: Book): BookEntity = BookEntity(
        id = book.id.coerceAtLeast(0L),
        filePath = book.path,
        title = book.name,
        fileMd5 = book.md5,
        lastModified = book.lastModified,
        length = book.length,
        charset = book.charsetName,
        totalChapterNum = book.chapterCount,
        totalWordCount = book.wordCount,
        tocRule = book.tocRule,
        language = book.language,
    )
}
