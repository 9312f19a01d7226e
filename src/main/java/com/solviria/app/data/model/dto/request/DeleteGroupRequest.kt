/*
 * Request body listing the integer ids of groups to delete.
 */
package com.solviria.app.data.model.dto.request

data class DeleteGroupRequest(
    val groupIds: List<Int>
)
