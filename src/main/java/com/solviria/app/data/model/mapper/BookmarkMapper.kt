/*
 * Maps bookmarks among the database entity, the domain Bookmark, the upload payload and the
 * reader-side ReaderBookmark and draft. The entity and domain hold the same fields, with the sync
 * state stored as its raw value in the entity. The reader types keep book type and sync state as
 * their own enums, and every conversion between the two sides goes through the enums' value
 * properties. A draft becomes a domain Bookmark only once the caller supplies an id and operation
 * time, and it starts as PENDING_CREATE.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.bookmark.Bookmark
import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.app.data.model.dto.request.bookmark.BookmarkFallbackDTO
import com.solviria.app.data.model.dto.request.bookmark.BookmarkLocatorDTO
import com.solviria.app.data.model.dto.request.bookmark.BookmarkLocatorValueDTO
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPayloadDTO
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkDraft
import com.solviria.app.reader.model.bookmark.ReaderBookmarkSyncState
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.data.db.entity.BookmarkEntity

/**
 * The raw stored sync state is turned back into the enum through BookmarkSyncState.fromValue.
 * Every other field is copied unchanged.
 */
fun BookmarkEntity.toBookmark(): Bookmark {
    return Bookmark(
        id = id,
        bookId = bookId,
        bookType = bookType,
        chapter = chapter,
        cfi = cfi,
        chapterCfiPath = chapterCfiPath,
        page = page,
        charIndex = charIndex,
        chapterIndex = chapterIndex,
        charOffsetInChapter = charOffsetInChapter,
        length = length,
        content = content,
        contentBefore = contentBefore,
        contentAfter = contentAfter,
        clientOperationTime = clientOperationTime,
        syncState = BookmarkSyncState.fromValue(syncState)
    )
}

/**
 * This is the inverse of BookmarkEntity.toBookmark, storing syncState as its value, so a round
 * trip keeps every field.
 */
fun Bookmark.toBookmarkEntity(): BookmarkEntity {
    return BookmarkEntity(
        id = id,
        bookId = bookId,
        bookType = bookType,
        chapter = chapter,
        cfi = cfi,
        chapterCfiPath = chapterCfiPath,
        page = page,
        charIndex = charIndex,
        chapterIndex = chapterIndex,
        charOffsetInChapter = charOffsetInChapter,
        length = length,
        content = content,
        contentBefore = contentBefore,
        contentAfter = contentAfter,
        clientOperationTime = clientOperationTime,
        syncState = syncState.value
    )
}

/**
 * The payload holds only id, chapter and a locator, so bookId, chapterIndex, charOffsetInChapter,
 * clientOperationTime and syncState are not sent. The locator's type comes from bookType.
 */
fun Bookmark.toPayloadDto(): BookmarkPayloadDTO {
    val locator = BookmarkLocatorDTO(
        type = bookType,
        value = BookmarkLocatorValueDTO(
            cfi = cfi,
            chapterCFIPath = chapterCfiPath,
            page = page,
            charIndex = charIndex,
            length = length
        ),
        fallback = BookmarkFallbackDTO(
            content = content,
            contentBefore = contentBefore,
            contentAfter = contentAfter
        ).takeIf {
            // The fallback is kept if at least one of the three texts has a non-whitespace
            // character, otherwise it is sent as null. For example, content "  ", contentBefore
            // null and contentAfter "x" keeps it.
            !it.content.isNullOrBlank() || !it.contentBefore.isNullOrBlank() || !it.contentAfter.isNullOrBlank()
        }
    )
    return BookmarkPayloadDTO(
        id = id,
        chapter = chapter,
        locator = locator
    )
}

/**
 * bookType goes from the domain's raw value to ReaderBookmarkType. The sync state goes from the
 * domain enum, through its value, to ReaderBookmarkSyncState.
 */
fun Bookmark.toReaderBookmark(): ReaderBookmark {
    return ReaderBookmark(
        id = id,
        bookId = bookId,
        bookType = ReaderBookmarkType.fromValue(bookType),
        chapter = chapter,
        cfi = cfi,
        chapterCfiPath = chapterCfiPath,
        page = page,
        charIndex = charIndex,
        chapterIndex = chapterIndex,
        charOffsetInChapter = charOffsetInChapter,
        length = length,
        content = content,
        contentBefore = contentBefore,
        contentAfter = contentAfter,
        clientOperationTime = clientOperationTime,
        syncState = ReaderBookmarkSyncState.fromValue(syncState.value)
    )
}

/**
 * The draft has no id or operation time, so the caller provides them. The new bookmark is always
 * marked PENDING_CREATE.
 */
fun ReaderBookmarkDraft.toBookmark(
    id: String,
    clientOperationTime: Long
): Bookmark {
    return Bookmark(
        id = id,
        bookId = bookId,
        bookType = bookType.value,
        chapter = chapter,
        cfi = cfi,
        chapterCfiPath = chapterCfiPath,
        page = page,
        charIndex = charIndex,
        chapterIndex = chapterIndex,
        charOffsetInChapter = charOffsetInChapter,
        length = length,
        content = content,
        contentBefore = contentBefore,
        contentAfter = contentAfter,
        clientOperationTime = clientOperationTime,
        syncState = BookmarkSyncState.PENDING_CREATE
    )
}

/**
 * This reverses Bookmark.toReaderBookmark, mapping both reader enums back through their values.
 */
fun ReaderBookmark.toBookmark(): Bookmark {
    return Bookmark(
        id = id,
        bookId = bookId,
        bookType = bookType.value,
        chapter = chapter,
        cfi = cfi,
        chapterCfiPath = chapterCfiPath,
        page = page,
        charIndex = charIndex,
        chapterIndex = chapterIndex,
        charOffsetInChapter = charOffsetInChapter,
        length = length,
        content = content,
        contentBefore = contentBefore,
        contentAfter = contentAfter,
        clientOperationTime = clientOperationTime,
        syncState = BookmarkSyncState.fromValue(syncState.value)
    )
}
