package com.solviria.app.reader.translation.cache

/**
 * One cached translation row: the paragraph's location ([cfi]), the hash of the source text it
 * was made from, and the translation with its format tags.
 */
data class CachedBookTranslation(
    val cfi: String,
    val sourceHash: String,
    val taggedTranslation: String,
)
