/*
 * Models a search match outcome as idle, empty, or a Match carrying the matched book.
 */
package app.search.match

import com.solviria.app.data.model.domain.search.SearchBookInfo

sealed class SearchMatchResult {
    object Idle : SearchMatchResult()
    object Empty : SearchMatchResult()
    data class Match(val matchedBook: SearchBookInfo) : SearchMatchResult()
}
