/*
 * Wraps a single Int status field in an immutable data class.
 */
package com.solviria.app.reader.data.model.network.response

data class RagStatusResponse(
    val status: Int
)
