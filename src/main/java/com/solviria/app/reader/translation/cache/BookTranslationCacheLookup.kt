package com.solviria.app.reader.translation.cache

/** Composite key for one segment's cache row (cfi + source text hash). */
data class BookTranslationCacheLookup(val cfi: String, val sourceHash: String)
