/*
 * Wraps one search text as a data class, so records compare by their text.
 */
package com.solviria.app.data.model.domain.search

data class SearchRecord (
    val text: String,
)
