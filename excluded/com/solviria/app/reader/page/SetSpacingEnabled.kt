/*
 * Stores the spacing enabled flag in reader preferences, and the fragment itself is not otherwise
 * used.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

internal suspend fun NativeReaderFragment.setSpacingEnabled(enabled: Boolean) {
    ReaderPreference.setSpacingEnabled(enabled)
}
