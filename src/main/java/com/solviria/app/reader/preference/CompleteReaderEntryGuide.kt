/*
 * Marks the reader entry guide as completed by storing true under its key.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.completeReaderEntryGuide() {
    this[ReaderPreference.readerEntryGuideCompletedKey] = true
}
