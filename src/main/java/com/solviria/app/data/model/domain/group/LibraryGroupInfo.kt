/*
 * Models a bookshelf group and copies its six fields one for one between this class, the response
 * DTO and the database entity; the entity can only be read in, not written back.
 */
package com.solviria.app.data.model.domain.group

import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import com.solviria.data.db.entity.LibraryGroupEntity

/**
 * 书架分组
 */
data class LibraryGroupInfo(
    val groupId: Int,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val pinned: Boolean = false,
    val pinTime: Long? = 0,
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and all conversions ignore it;
     * it starts null.
     */
    var innerBookList: MutableList<Book>? = null

    companion object {
        /**
         * A null pinTime from the source stays null instead of taking the default 0.
         */
        fun fromDTO(dto: LibraryGroupInfoDTO) = LibraryGroupInfo(
            groupId = dto.groupId,
            name = dto.name,
            createdAt = dto.createdAt,
            updatedAt = dto.updatedAt,
            pinned = dto.pinned,
            pinTime = dto.pinTime,
        )

        fun fromEntity(entity: LibraryGroupEntity) = LibraryGroupInfo(
            groupId = entity.groupId,
            name = entity.name,
            createdAt = entity.createdAt,
            updatedAt = entity.updatedAt,
            pinned = entity.pinned,
            pinTime = entity.pinTime,
        )
    }

    fun toDTO() = LibraryGroupInfoDTO(
        groupId = groupId,
        name = name,
        createdAt = createdAt,
        updatedAt = updatedAt,
        pinned = pinned,
        pinTime = pinTime,
    )
}
