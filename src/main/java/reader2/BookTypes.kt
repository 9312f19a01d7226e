/*
 * Reads a book's type as a set of bit flags.
 */
package reader2

import com.solviria.reader.nativ.legado.data.entities.Book

fun Book.isImage(): Boolean = hasBookType(64)
/**
 * For example, type 65 masked with 64 gives 64, so the result is true.
 */
fun Book.hasBookType(bookType: Int): Boolean = (type and bookType) > 0
