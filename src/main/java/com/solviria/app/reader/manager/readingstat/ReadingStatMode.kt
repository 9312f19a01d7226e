/*
 * Tells whether a tracked session is reading text or listening.
 */
package com.solviria.app.reader.manager.readingstat

enum class ReadingStatMode {
    READ,
    LISTEN
}
