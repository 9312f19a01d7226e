/*
 * Holds a list of store strings and a separate integer size; nothing here checks one against the
 * other.
 */
package com.solviria.app.data.model.dto.request

data class SubmitBookSourceRequest(
    val stores: List<String>,
    val size: Int
)
