/*
 * Removes the background image href and its custom image state from a preferences edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearBackgroundImage() {
    remove(backgroundImageHref)
    remove(customBackgroundImageState)
}
