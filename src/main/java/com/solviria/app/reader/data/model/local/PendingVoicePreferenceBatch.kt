/*
 * Groups pending items of any type under the owner key they belong to.
 */
package com.solviria.app.reader.data.model.local

data class PendingVoicePreferenceBatch<T>(
    val ownerKey: String,
    val items: List<T>,
)
