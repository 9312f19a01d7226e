/*
 * Keeps the library's group list in one versioned state flow and in step with a remote service and
 * a local database. Each changing method calls the remote data source first. Only on a Success
 * result does it write the database and then publish a new wrapper whose version is the old one
 * plus one. getAllDisplayGroupList is the loader: it publishes the database copy, then may refetch
 * from the network and overwrite both. moveBooksToGroup touches neither the database nor the flow,
 * and requestNetOnceAlready is the only other shared state.
 */
package com.solviria.app.data.repository.book

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.rejectSuccess
import com.solviria.app.data.datasource.local.group.db.GroupDataSource
import com.solviria.app.data.datasource.remote.group.GroupRemoteDataSource
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 书库分组数据仓库。
 *
 * ## 版本机制
 *
 * 使用 [VersionDataWrapper] 包装分组列表，每次列表更新时 version 加一，
 * 上层可据此判断数据是否发生变化。
 *
 * ## 数据来源
 *
 * | 方法                                           | 数据库                   | 网络               |
 * |------------------------------------------------|--------------------------|--------------------|
 * | [createGroup]                                  | 写入新分组               | 创建新分组         |
 * | [deleteGroup]                                  | 删除分组                 | 删除分组           |
 * | [getAllDisplayGroupList]                       | 读取 / 覆盖全部分组      | 获取全量分组列表   |
 * | [moveBooksToGroup]                             | —（仅走网络）           | 移动书籍到指定分组 |
 * | [pinGroups]                                    | 写入更新后的分组         | 置顶/取消置顶分组  |
 * | [renameGroup]                                  | 更新分组记录             | 重命名分组         |
 *
 * 除 [getAllDisplayGroupList] 外，数据库只在网络请求成功后才更新。
 *
 * ## 本地状态管理
 *
 * 内部维护 [_allDisplayGroupListWrapperFlow] 作为状态源，
 * 对外仅暴露只读 [StateFlow]，
 * 确保外层无法直接赋值修改数据源。
 */
class LibraryGroupRepository(
    private val applicationScope: CoroutineScope,
    private val groupApiDataSource: GroupRemoteDataSource,
    private val groupDatabaseSource: GroupDataSource
) : ILibraryGroupRepository {

    companion object {
        private const val TAG = "LibraryGroupRepository"
    }

    /** 记录是否已经请求过一轮网络数据，避免每次调用都发起网络请求。 */
    private var requestNetOnceAlready: Boolean = false

    /**
     * 内部可变 StateFlow，持有完整的分组列表与版本号。
     * 仅 Repository 内部可修改，防止外部绕过本层操作。
     */
    private val _allDisplayGroupListWrapperFlow: MutableStateFlow<VersionDataWrapper<List<LibraryGroupInfo>>> =
        MutableStateFlow(VersionDataWrapper(data = emptyList()))

    /**
     * 对外暴露的分组列表数据源。
     *
     * 订阅此 Flow 获取最新分组状态。
     * 观察者无法直接修改内容，只能通过 Repository 提供的方法变更。
     *
     * 初始值为空列表。
     */
    override val allDisplayGroupListWrapperFlow: StateFlow<VersionDataWrapper<List<LibraryGroupInfo>>> =
        _allDisplayGroupListWrapperFlow

    /**
     * 创建一个新的书籍分组。
     *
     * 调用远端 API，创建成功后同步更新本地数据库，并将新分组插入列表头部，version++。
     *
     * @param groupName 新分组名称
     * @return 服务器返回的新分组数据，或失败原因
     */
    override suspend fun createGroup(groupName: String): Result<LibraryGroupInfoDTO> {
        // The remote call comes first, and nothing local changes until it returns Success.
        val result = groupApiDataSource.createGroup(groupName)
        ReaderLogger.info(TAG, "createGroup: result=$result")

        if (result is Result.Success) {
            // 同步到数据库
            groupDatabaseSource.updateGroup(result.data.toDbEntity())
            // The current list is copied rather than mutated, and the new group goes to index 0
            // whatever its pinned state, so [A, B] at version 2 becomes [New, A, B] at version 3.
            val newGroupDataList = _allDisplayGroupListWrapperFlow.value.data.toMutableList()
            newGroupDataList.add(0, LibraryGroupInfo.fromDTO(result.data))
            val nextVersion = _allDisplayGroupListWrapperFlow.value.version + 1
            _allDisplayGroupListWrapperFlow.value = VersionDataWrapper(newGroupDataList, nextVersion)
            return result
        } else {
            // On any non-success result neither the database nor the flow is touched, and the
            // result is passed back through rejectSuccess.
            return result.rejectSuccess()
        }
    }

    /**
     * 删除指定 ID 的书籍分组。
     *
     * 调用远端 API，删除成功后同步删除本地数据库记录，并从列表中剔除对应项，version++。
     *
     * @param ids 要删除的分组 ID 列表
     * @return 服务器删除结果，或失败原因
     */
    override suspend fun deleteGroup(ids: List<Int>): Result<Any> {
        val result = groupApiDataSource.deleteGroup(ids)
        if (result is Result.Success) {
            // 同步删除数据库
            groupDatabaseSource.deleteGroupsByIds(ids)
            // Ids that are not in the list leave it unchanged, but the version still rises:
            // deleting [9] from [1, 2] at version 5 gives [1, 2] at version 6. Duplicate ids are
            // harmless to the filter.
            val groupDataList = _allDisplayGroupListWrapperFlow.value.data
                .filter { it.groupId !in ids }
                .toMutableList()
            _allDisplayGroupListWrapperFlow.value = VersionDataWrapper(
                groupDataList,
                _allDisplayGroupListWrapperFlow.value.version + 1
            )
            return result
        } else {
            return result.rejectSuccess()
        }
    }

    /**
     * 获取全量书库分组列表并更新 [allDisplayGroupListWrapperFlow]。
     *
     * 先读取本地数据库并立即输出；若本地为空、尚未请求过网络或要求强制请求，
     * 再请求网络，成功后用网络数据覆盖数据库并再次输出。
     *
     * @param forceRequestNet 是否强制走网络（忽略 [requestNetOnceAlready]）
     */
    override suspend fun getAllDisplayGroupList(forceRequestNet: Boolean) {
        // The version rises on every call even when the database content matches the list already
        // published, so observers keyed on version always see a change.
        ReaderLogger.info(TAG, "getAllDisplayGroupList: entry!")
        // ---- 路径 1：本地数据库 ----
        val dbGroupList = groupDatabaseSource.getAllGroups().map { LibraryGroupInfo.fromEntity(it) }
        // 首次快速输出
        _allDisplayGroupListWrapperFlow.value = VersionDataWrapper(
            data = dbGroupList.toMutableList(),
            version = _allDisplayGroupListWrapperFlow.value.version + 1
        )

        // The network is needed when the database is empty or no full fetch has succeeded yet on
        // this instance, and forceRequestNet bypasses both checks. The flag is only set on
        // success, so a failed fetch is retried on the next call.
        val requestNet = (dbGroupList.isEmpty() || !requestNetOnceAlready)
        if (requestNet || forceRequestNet) {
            // ---- 路径 2：网络请求 ----
            val result = groupApiDataSource.getAllGroups()
            ReaderLogger.info(TAG, "getAllDisplayGroupList: result=$result")
            // On failure the flow keeps the database snapshot, and the caller gets no error signal
            // because this method returns Unit.
            if (result is Result.Success) {
                val netGroupList = result.data.map { LibraryGroupInfo.fromDTO(it) }
                requestNetOnceAlready = true
                // 写入数据库
                groupDatabaseSource.deleteAllGroups()
                groupDatabaseSource.insertGroups(result.data.map { it.toDbEntity() })
                _allDisplayGroupListWrapperFlow.value = VersionDataWrapper(
                    data = netGroupList,
                    version = _allDisplayGroupListWrapperFlow.value.version + 1
                )
            }
        }
    }

    /**
     * 将选中的书籍移动到目标分组。
     *
     * 仅通过远端 API [groupApiDataSource] 完成，不更新本地数据库。
     *
     * @param bookIds       待移动的书籍 ID 列表
     * @param targetGroupId 目标分组 ID，可为 null
     * @return 远端移动结果
     */
    override suspend fun moveBooksToGroup(bookIds: List<String?>, targetGroupId: Int?): Result<Any> {
        // Null book ids are dropped before the call. Neither the flow nor the database is updated,
        // so group membership changes are not reflected by this repository.
        return groupApiDataSource.moveBooksToGroup(bookIds.filterNotNull(), targetGroupId)
    }

    /**
     * 批量置顶或取消置顶分组，并更新本地列表中的 `pinned` 和 `pinTime` 字段。
     *
     * 远端成功后，将更新后的完整列表写入数据库并输出，version++。
     *
     * @param groupIds 要操作的分组 ID 列表
     * @param pinned   true 表示置顶，false 表示取消置顶
     * @param pinTime  置顶时间戳，[pinned] 为 true 时生效，否则记为 0
     * @return 远端操作结果，或失败原因
     */
    override suspend fun pinGroups(groupIds: List<Int?>, pinned: Boolean, pinTime: Long): Result<Any> {
        // The remote call receives only non-null ids, while the local match below checks the
        // original list.
        val result = groupApiDataSource.pinGroups(groupIds.filterNotNull(), pinned, pinTime)

        if (result is Result.Success) {
            // 更新内存状态
            val updatedList = _allDisplayGroupListWrapperFlow.value.data.map { group ->
                if (group.groupId in groupIds) {
                    // Unpinning stores 0 whatever pinTime was passed, so pinned=false with
                    // pinTime=1700 records 0. List order is left unchanged; nothing is re-sorted
                    // here.
                    group.copy(pinned = pinned, pinTime = if (pinned) pinTime else 0L)
                } else group
            }
            // 更新数据库 pinned 标记
            groupDatabaseSource.insertGroups(updatedList.map { it.toDTO().toDbEntity() })
            // The whole list, not just the changed rows, was written through insertGroups after a
            // DTO round-trip. The version rises even if no id matched.
            _allDisplayGroupListWrapperFlow.value = VersionDataWrapper(
                updatedList,
                _allDisplayGroupListWrapperFlow.value.version + 1
            )
            return result
        } else {
            return result.rejectSuccess()
        }
    }

    /**
     * 重命名指定分组，并同步更新本地数据库与列表内存状态。
     *
     * 调用远端 API，成功后更新数据库中的分组记录，
     * 将列表中对应分组替换为服务器返回的数据并移至头部，version++。
     *
     * @param groupName 新名称
     * @param groupId   分组 ID
     * @return 服务器返回的更新后数据，或失败原因
     */
    override suspend fun renameGroup(groupName: String, groupId: Int): Result<LibraryGroupInfoDTO> {
        // The id is passed first to the remote call, the reverse of this method's own parameter
        // order.
        val result = groupApiDataSource.renameGroup(groupId, groupName)
        ReaderLogger.info(TAG, "renameGroup: result=$result")
        if (result is Result.Success) {
            // 更新数据库
            groupDatabaseSource.updateGroup(result.data.toDbEntity())
            // The old entry is removed and the server's copy is put at the head, so renaming B in
            // [A, B, C] gives [B', A, C]. If groupId is absent from the list, the list grows by
            // one.
            val newGroupDataList = _allDisplayGroupListWrapperFlow.value.data
                .filter { it.groupId != groupId }
                .toMutableList()
            newGroupDataList.add(0, LibraryGroupInfo.fromDTO(result.data))
            val nextVersion = _allDisplayGroupListWrapperFlow.value.version + 1
            _allDisplayGroupListWrapperFlow.value = VersionDataWrapper(newGroupDataList, nextVersion)
            return result
        } else {
            return result.rejectSuccess()
        }
    }
}
