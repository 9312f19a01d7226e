/*
 * Network request model carrying only the bookId for a RAG build.
 */
package com.solviria.app.reader.data.model.network.request

data class RagBuildRequest(
    val bookId: String,
)
