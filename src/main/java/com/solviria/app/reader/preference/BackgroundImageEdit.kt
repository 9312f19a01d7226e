/*
 * Saves a background image href and removes any stored custom background state.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveBackgroundImage(href: String) {
    set(backgroundImageHref, href)
    remove(customBackgroundImageState)
}
