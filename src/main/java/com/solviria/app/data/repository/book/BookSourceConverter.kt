/*
 * Turns BookSource values into JSON strings and back, using a Moshi adapter built on first use.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.book.BookSource

class BookSourceConverter {
    // Lazy initialization of Moshi adapter for BookSource
    private val adapter by lazy {
        MoshiProvider.getMoshi().adapter(BookSource::class.java)
    }

    fun fromBookSource(source: BookSource?): String? {
        return source?.let { adapter.toJson(it) }
    }

    /**
     * Never returns null: null, blank or JSON-null input becomes UnknownSource, so a null written
     * by fromBookSource reads back as UnknownSource.
     */
    fun toBookSource(json: String?): BookSource {
        return if (json.isNullOrBlank()) {
            BookSource.UnknownSource
        } else {
            adapter.fromJson(json) ?: BookSource.UnknownSource
        }
    }
}
