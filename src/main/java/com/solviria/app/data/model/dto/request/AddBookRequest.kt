/*
 * Builds the request body for adding a book to the library. The companion factory turns a
 * BookSource into an AddBookRequest. It picks the numeric source code from AddBookSource and fills
 * only the fields that this source uses, leaving the rest null.
 */
package com.solviria.app.data.model.dto.request

import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.data.model.book.BookSource

data class AddBookRequest(
    val bookId: String? = null,
    val fileId: List<String>? = null,
    val source: Int,
    val s3Id: List<String>? = null,
    val title: String? = null,
    val sourcePdb: RecommendBookInfo? = null,
    var groupId: Int? = null,
    val bookSourceId: String? = null
) {
    /**
     * Numeric codes sent in source, and each factory branch reads value, so changing a number
     * changes what that branch sends.
     */
    enum class AddBookSource(val value: Int) {
        USER_IMPORT(0),
        THIRD_PARTY_SOURCE(2),
        OPEN_LIBRARY_SOURCE(3),
        CLASSIC_LIBRARY_SOURCE(4),
        ONLINE_SOURCE(6)
    }

    companion object {
        /**
         * groupId is never set here, but because it is a var, callers can assign it on the
         * returned request.
         */
        fun createAddBookRequest(
            bookSource: BookSource,
            idList: List<String>? = null,
            title: String? = null,
            sourcePdb: RecommendBookInfo? = null
        ): AddBookRequest? {
            // The when has no else, so a new BookSource variant needs a branch here before this
            // compiles. Example: UserImport with idList [a] yields source 0 and fileId [a].
            return when (bookSource) {
                BookSource.OpenLibrarySource -> {
                    // Open-library ids go into s3Id rather than fileId.
                    AddBookRequest(
                        source = AddBookSource.OPEN_LIBRARY_SOURCE.value,
                        s3Id = idList,
                        title = title
                    )
                }

                is BookSource.ThirdPartySource -> {
                    AddBookRequest(
                        fileId = idList,
                        source = AddBookSource.THIRD_PARTY_SOURCE.value,
                        title = title
                    )
                }

                BookSource.ClassicLibrarySource -> {
                    // Only sourcePdb is sent for this source, and idList and title are dropped.
                    AddBookRequest(
                        source = AddBookSource.CLASSIC_LIBRARY_SOURCE.value,
                        sourcePdb = sourcePdb
                    )
                }

                BookSource.UserImport -> {
                    AddBookRequest(
                        fileId = idList,
                        source = AddBookSource.USER_IMPORT.value,
                        title = title
                    )
                }

                is BookSource.OnlineSource -> {
                    // The id comes from the variant itself, and idList, title and sourcePdb are
                    // ignored.
                    AddBookRequest(
                        source = AddBookSource.ONLINE_SOURCE.value,
                        bookSourceId = bookSource.bookSourceId
                    )
                }

                // These two sources produce no request, so callers must handle a null result.
                BookSource.ExampleBook -> null
                BookSource.UnknownSource -> null
            }
        }
    }

}
