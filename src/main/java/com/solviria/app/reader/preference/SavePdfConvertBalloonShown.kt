/*
 * Records under the pdfConvertBalloonShown key whether the balloon has been shown, overwriting any
 * earlier value.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun savePdfConvertBalloonShown(preferences: MutablePreferences, shown: Boolean) {
    preferences[pdfConvertBalloonShown] = shown
}
