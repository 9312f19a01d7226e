package org.readium.adapter.txtlegado.document.legado

import app.book.Chapter
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import uv.BookData

interface LegadoTxtEngine {
    /**
     * removeTitle defaults to true; the document always passes true explicitly.
     */
    suspend fun getChapterContent(data:BookData, chapter: Chapter, removeTitle:Boolean = true):Try<String,ReadError>

}
