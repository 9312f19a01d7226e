/*
 * Pairs a book id with a cover source string and a candidate id; the companion constants supply
 * the two source values.
 */
package com.solviria.app.data.model.dto.request

data class SelectCoverRequest(
    val bookId: String,

    val coverSource: String,

    val candidateId: String,
    ) {
    companion object {

        const val COVER_SOURCE_DEFAULT = "DEFAULT"

        const val COVER_SOURCE_RECOMMEND = "RECOMMEND"
    }
}
