/*
 * Declares suspending remote operations on library groups, each wrapping its outcome in Result.
 * Create and rename return the group's info DTO, while delete, move and pin return Result<Any>.
 */
package com.solviria.app.data.datasource.remote.group

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO

interface GroupRemoteDataSource {
    suspend fun getAllGroups(): Result<List<LibraryGroupInfoDTO>>

    suspend fun renameGroup(
        id: Int,
        newGroupName: String
    ): Result<LibraryGroupInfoDTO>

    suspend fun createGroup(
        groupName: String
    ): Result<LibraryGroupInfoDTO>

    suspend fun deleteGroup(
        ids: List<Int>
    ): Result<Any>

    /**
     * The target group id is nullable, so null is an accepted argument here.
     */
    suspend fun moveBooksToGroup(
        bookIds: List<String>,
        targetGroupId: Int?
    ): Result<Any>

    suspend fun pinGroups(
        groupIds: List<Int>,
        pinned: Boolean,
        pinTime: Long
    ): Result<Any>
}
