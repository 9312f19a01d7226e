/*
 * Declares the contract for shelf groups. Groups are created, renamed, pinned and deleted by
 * integer id, and each change reports through Result. The group list is loaded by a call that
 * returns nothing and is read from a StateFlow.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import kotlinx.coroutines.flow.StateFlow

interface ILibraryGroupRepository {
    /**
     * Returns Unit, so allDisplayGroupListWrapperFlow is the only accessor here for the loaded
     * list. forceRequestNet defaults to false.
     */
    suspend fun getAllDisplayGroupList(forceRequestNet: Boolean = false)
    val allDisplayGroupListWrapperFlow: StateFlow<VersionDataWrapper<List<LibraryGroupInfo>>>
    suspend fun createGroup(groupName: String): Result<LibraryGroupInfoDTO>
    suspend fun renameGroup(groupName: String, groupId: Int): Result<LibraryGroupInfoDTO>
    /**
     * One call sets the same pinned flag and pinTime for every id in groupIds.
     */
    suspend fun pinGroups(groupIds: List<Int?>, pinned: Boolean, pinTime: Long): Result<Any>
    suspend fun deleteGroup(ids: List<Int>): Result<Any>
    suspend fun moveBooksToGroup(bookIds: List<String?>, targetGroupId: Int?): Result<Any>
}
