/*
 * Stores the given path as the custom font path in reader preferences, suspending until that call
 * returns.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

internal suspend fun NativeReaderFragment.saveCustomFontPath(fontPath: String) {
    ReaderPreference.setCustomFontPath(fontPath)
}
