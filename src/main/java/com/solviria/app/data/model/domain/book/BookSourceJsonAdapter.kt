/*
 * Moshi adapter that stores a BookSource as a flat string map holding sourceId and sourceName,
 * plus bookSourceId for online sources. Reading turns the fixed ids into their singleton sources
 * and any other id into a ThirdPartySource, so unrecognised ids are kept rather than rejected.
 */
package com.solviria.app.data.model.domain.book

import com.solviria.data.model.book.BookSource
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * BookSource JSON适配器
 * 用于BookSource与JSON Map之间的转换
 */
class BookSourceJsonAdapter {

    @FromJson
    fun fromJson(json: Map<String, String>): BookSource {
        // A missing sourceId defaults to "unknown_source" and so yields UnknownSource. The name is
        // used only for online and third-party sources.
        val sourceId = json["sourceId"] ?: "unknown_source"
        val sourceName = json["sourceName"] ?: "Unknown Source"
        // For toJson output to read back as the same object, each singleton's sourceId must equal
        // its literal here.
        return when (sourceId) {
            "unknown_source" -> BookSource.UnknownSource
            "example_book" -> BookSource.ExampleBook
            "open_library" -> BookSource.OpenLibrarySource
            "classic_library" -> BookSource.ClassicLibrarySource
            "user_import" -> BookSource.UserImport
            "online_source" -> BookSource.OnlineSource(
                bookSourceId = json["bookSourceId"] ?: "",
                sourceName = sourceName
            )
            else -> BookSource.ThirdPartySource(
                sourceId = sourceId,
                sourceName = sourceName
            )
        }
    }

    @ToJson
    fun toJson(bookSource: BookSource): Map<String, String> {
        val map = mutableMapOf<String, String>()
        map["sourceId"] = bookSource.sourceId
        map["sourceName"] = bookSource.sourceName

        // Only OnlineSource writes bookSourceId. When reading, a missing key becomes an empty
        // string.
        if (bookSource is BookSource.OnlineSource) {
            map["bookSourceId"] = bookSource.bookSourceId
        }

        return map
    }
}
