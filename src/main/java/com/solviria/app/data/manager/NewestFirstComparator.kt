/*
 * Orders files by last-modified time, newest first, by swapping the compared arguments.
 */
package com.solviria.app.data.manager

import java.io.File

class NewestFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
}
