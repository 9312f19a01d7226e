/*
 * Sets the review rating prompt shown flag to true and never to false.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markReviewRatingPromptShown() {
    set(reviewRatingPromptShown, true)
}
