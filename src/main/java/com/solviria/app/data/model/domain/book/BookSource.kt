/*
 * Models where a book came from as a sealed hierarchy, with each variant exposing an id and a
 * display name. The fixed origins are singleton objects whose values come from the companion's
 * constants. ThirdPartySource is the only variant that carries caller-supplied values, and the
 * only one marked Parcelable.
 */
package com.solviria.app.data.model.domain.book

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

sealed class BookSource {
    abstract val sourceId: String
    abstract val sourceName: String

    object ExampleBook : BookSource() {
        override val sourceId: String = SOURCE_ID_EXAMPLE_BOOK
        override val sourceName: String = SOURCE_NAME_EXAMPLE_BOOK
    }

    object UserImport : BookSource() {
        override val sourceId: String = SOURCE_ID_USER_IMPORT
        override val sourceName: String = SOURCE_NAME_USER_IMPORT
    }

    @Parcelize
    data class ThirdPartySource(
        override val sourceId: String,
        override val sourceName: String
    ) : BookSource(), Parcelable

    object UnknownSource : BookSource() {
        override val sourceId: String = SOURCE_ID_UNKNOWN_SOURCE
        override val sourceName: String = SOURCE_NAME_UNKNOWN_SOURCE
    }

    object OpenLibrarySource : BookSource() {
        override val sourceId: String = SOURCE_ID_OPEN_LIBRARY
        override val sourceName: String = SOURCE_NAME_OPEN_LIBRARY
    }

    object ClassicLibrarySource : BookSource() {
        override val sourceId: String = SOURCE_ID_CLASSIC_LIBRARY
        override val sourceName: String = SOURCE_NAME_CLASSIC_LIBRARY
    }

    companion object {
        /**
         * These key strings match the names of the sourceId and sourceName properties.
         */
        const val KEY_SOURCE_ID = "sourceId"
        const val KEY_SOURCE_NAME = "sourceName"

        const val SOURCE_ID_EXAMPLE_BOOK = "example_book"
        const val SOURCE_ID_USER_IMPORT = "user_import"
        const val SOURCE_ID_UNKNOWN_SOURCE = "unknown_source"
        /**
         * No variant in this class uses this id or the name paired with it below.
         */
        const val SOURCE_ID_UNKNOWN_THIRD_PARTY_SOURCE = "unknown_third_party_source"
        const val SOURCE_ID_OPEN_LIBRARY = "open_library"
        const val SOURCE_ID_CLASSIC_LIBRARY = "classic_library"

        const val SOURCE_NAME_EXAMPLE_BOOK = "Example Book"
        const val SOURCE_NAME_USER_IMPORT = "User Import"
        const val SOURCE_NAME_UNKNOWN_SOURCE = "Unknown Source"
        const val SOURCE_NAME_UNKNOWN_THIRD_PARTY_SOURCE = "Unknown Third Party Source"
        const val SOURCE_NAME_OPEN_LIBRARY = "Open Library"
        const val SOURCE_NAME_CLASSIC_LIBRARY = "Classic Library"
    }
}
