/*
 * Request body naming a new group to create; only the name is sent.
 */
package com.solviria.app.data.model.dto.request

data class CreateGroupRequest(
    val name: String
)
