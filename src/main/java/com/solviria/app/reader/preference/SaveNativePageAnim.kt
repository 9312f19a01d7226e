/*
 * Stores the page animation number under nativePageAnim unchanged, with no range check on the
 * value.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveNativePageAnim(preferences: MutablePreferences, pageAnim: Int) {
    preferences[nativePageAnim] = pageAnim
}
