/*
 * Removes the stored reading time value from a preferences edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearReadingTime() {
    remove(readingTime)
}
