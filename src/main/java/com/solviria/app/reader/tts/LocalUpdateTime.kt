package com.solviria.app.reader.tts

import com.solviria.app.reader.preference.ReaderPreference

/**
 * Queries the last local voice update timestamp for the book.
 */
internal suspend fun localUpdateTimeOf(bookFilePath: String): Long =
    ReaderPreference.getBookVoiceUpdateTime(bookFilePath)
