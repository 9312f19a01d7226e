/*
 * Maps notes between server DTOs, the Note domain model and NoteEntity rows, and maps book
 * summaries with their note counts. The entity keeps type and status as raw values and synced as 1
 * or 0, while Note holds enums and a Boolean. Both DTO paths mark the note as synced and drop
 * notes that lack a bookId or CFI. They differ on missing fields: toNote uses 0 for missing
 * timestamps, while toNoteEntity uses the current time and default type and status values.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.note.BookWithNote
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.response.note.BookWithNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteDTO
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType
import com.solviria.data.db.entity.NoteEntity

/**
 * NoteMapper —— Note / NoteEntity / Dto 三方映射。
 */

fun BookWithNoteDTO.toBookWithNote(): BookWithNote = BookWithNote(
    bookId = bookId,
    cover = cover.orEmpty(),
    title = title.orEmpty(),
    totalCount = totalCount ?: 0,
    noteCount = noteCount ?: 0,
    underlineCount = underlineCount ?: 0,
    status = status?.let { BookStatus.Companion.fromStatus(it) } ?: BookStatus.NORMAL
)

// ───── DTO → Note（视为已同步） ─────
/**
 * 服务端单条 note → 本地 Note。
 *
 *  - Note.id 用 nativeNoteId
 *  - Note.noteIdFromServer 用 dto.noteId
 *  - bookId / completeCfi 缺失时返回 null
 *  - synced 默认 true
 */
fun NoteDTO.toNote(nativeNoteId: String): Note? {
    // Copying to locals lets the null-or-empty check below smart-cast them to non-null Strings.
    val bid = bookId
    val cfi = completeCfi
    // An empty bookId ("") is rejected just like a null one, so the caller gets null and must skip
    // that note.
    if (bid.isNullOrEmpty() || cfi.isNullOrEmpty()) return null
    // locatorJson is not set here, so the Note keeps its constructor default.
    return Note(
        id = nativeNoteId,
        noteIdFromServer = this.noteId,
        bookId = bid,
        completeCfi = cfi,
        originalText = originalText.orEmpty(),
        chapter = this.chapter,
        type = NoteType.from(this.type),
        note = this.note,
        status = NoteStatus.from(this.status),
        synced = true,
        createdAt = createdAt ?: 0L,
        updatedAt = updatedAt ?: 0L,
    )
}

/**
 * 服务端 note → NoteEntity（缺 bookId/cfi 时返回 null）。
 * 直接返回 NoteEntity，不经过 Note 领域模型中间层。
 */
fun NoteDTO.toNoteEntity(nativeNoteId: String): NoteEntity? {
    // Same guard as NoteDTO.toNote: both fields must be non-empty or the result is null.
    val bid = bookId
    val cfi = completeCfi
    if (bid.isNullOrEmpty() || cfi.isNullOrEmpty()) return null
    // Unlike toNote, this path keeps type and status raw, with UNKNOWN and NORMAL values as
    // fallbacks. It uses System.currentTimeMillis() for missing timestamps instead of 0.
    return NoteEntity(
        id = nativeNoteId,
        noteId = this.noteId,
        bookId = bid,
        completeCfi = cfi,
        originalText = originalText.orEmpty(),
        chapter = this.chapter,
        type = this.type ?: NoteType.UNKNOWN.value,
        note = this.note,
        status = this.status ?: NoteStatus.NORMAL.value,
        synced = 1,
        createdAt = this.createdAt ?: System.currentTimeMillis(),
        updatedAt = this.updatedAt ?: System.currentTimeMillis(),
    )
}

// ───── Entity ↔ Domain ─────

fun NoteEntity.toNote(): Note = Note(
    id = id,
    noteIdFromServer = noteId,
    bookId = bookId,
    completeCfi = completeCfi,
    originalText = originalText,
    chapter = chapter,
    type = NoteType.from(type),
    note = note,
    status = NoteStatus.from(status),
    synced = synced != 0,
    createdAt = createdAt,
    updatedAt = updatedAt,
    locatorJson = locatorJson,
)

/**
 * This is the inverse of NoteEntity.toNote. That mapping reads any non-zero synced as true, so 1
 * and 0 written here round-trip exactly.
 */
fun Note.toNoteEntity(): NoteEntity = NoteEntity(
    id = id,
    noteId = noteIdFromServer,
    bookId = bookId,
    completeCfi = completeCfi,
    originalText = originalText,
    chapter = chapter,
    type = type.value,
    note = note,
    status = status.value,
    synced = if (synced) 1 else 0,
    createdAt = createdAt,
    updatedAt = updatedAt,
    locatorJson = locatorJson,
)
