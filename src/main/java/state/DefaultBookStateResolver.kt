package state

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import model.Book

/**
 * A cached book is kept when the file's size and time are unchanged, or when its content hash is
 * unchanged (the file was only touched). A book with no record is parsed; a changed file is parsed
 * and its old chapters deleted.
 */
class DefaultBookStateResolver : BookStateResolver {

    override fun resolve(book: Book?, file: File): BookStateResolver.BookState {
        if (book == null) return BookStateResolver.BookState(needParse = true, needDelete = false, md5 = md5Of(file))
        if (book.chapterCount > 0 && book.md5.isNotEmpty() &&
            book.lastModified == file.lastModified() && book.length == file.length()
        ) {
            return BookStateResolver.BookState(needParse = false, needDelete = false, md5 = book.md5)
        }
        val md5 = md5Of(file)
        if (book.chapterCount > 0 && md5 == book.md5) {
            return BookStateResolver.BookState(needParse = false, needDelete = false, md5 = md5)
        }
        return BookStateResolver.BookState(needParse = true, needDelete = true, md5 = md5)
    }

    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
