/*
 * Reports shared parse status for a content resource or book; every field defaults to null, and
 * progress holds the nested details.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleStatusDTO(
    val contentResourceId: Any? = null,
    val bookId: String? = null,
    val sharedParseStatus: String? = null,
    val progress: MultiRoleStatusProgressDTO? = null,
)
