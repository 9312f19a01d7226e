package com.solviria.app.reader.preference

import com.solviria.app.reader.data.model.ReaderFont
import java.util.Comparator

// Orders fonts by import time, most recently imported first.
class ReaderFontImportedAtComparator<T>() : Comparator<Any?> {
    /**
     * Arguments are swapped so later importedAt sorts first; non-ReaderFont input throws
     * ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = a as ReaderFont
        return compareValues((b as ReaderFont).importedAt, first.importedAt)
    }
}
