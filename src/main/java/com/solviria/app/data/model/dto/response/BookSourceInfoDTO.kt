/*
 * Holds a response listing book sources, where stores is non-null while userStores and size may be
 * null.
 */
package com.solviria.app.data.model.dto.response

data class BookSourceInfoDTO(
    val stores: List<BookSourceDTO>,
    val userStores: List<BookSourceDTO>?,
    val size: Int?
) {
    /**
     * Each source is just an id and a name.
     */
    data class BookSourceDTO(
        val id: String,
        val name: String
    )
}
