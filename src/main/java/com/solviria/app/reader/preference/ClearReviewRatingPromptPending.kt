/*
 * Removes the pending review rating prompt flag from a preferences edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearReviewRatingPromptPending() {
    remove(reviewRatingPromptPending)
}
