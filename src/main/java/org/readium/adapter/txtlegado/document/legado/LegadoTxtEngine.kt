/*
 * Declares what a document needs from an engine: a chapter's text from the book data, with the
 * title removed by default.
 */
package org.readium.adapter.txtlegado.document.legado

import app.book.Chapter
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import data.TxtBookData

interface LegadoTxtEngine {
    suspend fun getChapterContent(data:TxtBookData, chapter: Chapter, removeTitle:Boolean = true):Try<String,ReadError>

}
