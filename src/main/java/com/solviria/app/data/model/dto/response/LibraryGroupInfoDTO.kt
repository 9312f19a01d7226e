/*
 * Holds a library group and converts it into a LibraryGroupEntity for storage.
 */
package com.solviria.app.data.model.dto.response

import com.solviria.data.db.entity.LibraryGroupEntity

data class LibraryGroupInfoDTO(
    val groupId: Int,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val pinned: Boolean = false,
    val pinTime: Long? = 0L,
) {
    fun toDbEntity(): LibraryGroupEntity {
        // Positional arguments must follow LibraryGroupEntity's constructor order, and a null
        // pinTime becomes 0.
        return LibraryGroupEntity(
            groupId,
            name,
            createdAt,
            updatedAt,
            pinned,
            pinTime ?: 0
        )
    }
}
