package state

import java.io.File
import model.Book

/** Decides whether a TXT book's cached chapters can be used for [File] as it is now on disk. */
interface BookStateResolver {
    /**
     * [needParse]: the file must be split into chapters again; [needDelete]: the cached chapters no
     * longer fit and are dropped; [md5]: the file's current hash, stored with a fresh parse.
     */
    data class BookState(val needParse: Boolean, val needDelete: Boolean, val md5: String)

    fun resolve(book: Book?, file: File): BookState
}
