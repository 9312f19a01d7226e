/*
 * Wraps a single SSML string, which is required and cannot be null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleSsmlDTO(
    val ssml: String,
)
