package com.solviria.app.data.repository.note

import com.solviria.app.data.model.enums.NoteType
import java.util.UUID

/** Ids of the notes the reader creates locally (before the server knows them). */
object NoteConstants {
    /** A new, unique note id; its prefix names the note type (underline/note). */
    fun generateNoteId(type: NoteType): String = "${type.desc}_${UUID.randomUUID().toString().replace("-", "")}"
}
