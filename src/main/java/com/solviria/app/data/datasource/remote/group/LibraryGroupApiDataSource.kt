/*
 * Wraps the group endpoints of BookGroupService in suspend calls that run on Dispatchers.IO and
 * turn each server reply into a Result. Every method builds a request DTO and calls the lazily
 * created service. It treats response code 0 as success and hands the reply to
 * ResponseParser.parse, and otherwise returns Failed with the server's code and message. Any
 * throwable is logged and returned as Result.Error, so callers receive a Result instead of an
 * exception.
 */
package com.solviria.app.data.datasource.remote.group

import app.network2.LoggingApiClient
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.CreateGroupRequest
import com.solviria.app.data.model.dto.request.DeleteGroupRequest
import com.solviria.app.data.model.dto.request.MoveBookToGroupRequest
import com.solviria.app.data.model.dto.request.PinGroupRequest
import com.solviria.app.data.model.dto.request.UpdateGroupRequest
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.upload2.ResponseParser
import app.remote.BookGroupService

/**
 * LibraryGroupApiDataSource - Library Group API 远程数据源实现
 *
 * 实现图书馆分组的 REST API 调用
 */
class LibraryGroupApiDataSource(
    private val retrofitClient: LoggingApiClient
) : GroupRemoteDataSource {

    /**
     * Built on the first call to any method, not at construction, so creating this data source
     * does not touch the client; every method then reuses this one instance.
     */
    private val apiService: BookGroupService by lazy {
        retrofitClient.createService(BookGroupService::class.java)
    }


    override suspend fun getAllGroups(): Result<List<LibraryGroupInfoDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getLibraryGroups()
            // Only code 0 counts as success; any other code goes to Failed without the body being
            // parsed.
            if (response.code == 0) {
                val data = ResponseParser.parse(response)
                // A missing list body counts as an empty list
                Result.Success(data ?: emptyList())
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            // Errors from the network call and from parsing all end here; the throwable is logged
            // with its stack trace and passed on inside Result.Error.
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun renameGroup(id: Int, newGroupName: String): Result<LibraryGroupInfoDTO> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.updateGroup(
                    UpdateGroupRequest(
                        groupId = id,
                        name = newGroupName
                    )
                )
                if (response.code == 0) {
                    val data = ResponseParser.parse(response)
                    // Unlike getAllGroups, a null parsed group is not replaced by a default but
                    // reported as EmptyData, which callers must handle apart from Success.
                    if (data != null) Result.Success(data) else Result.EmptyData()
                } else {
                    Result.Failed(response.code, response.message)
                }
            } catch (e: Throwable) {
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }

        }

    override suspend fun createGroup(
        groupName: String
    ): Result<LibraryGroupInfoDTO> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.createGroup(
                CreateGroupRequest(name = groupName)
            )
            if (response.code == 0) {
                val data = ResponseParser.parse(response)
                // Same null handling as renameGroup: a success code with no parsed group gives
                // EmptyData.
                if (data != null) Result.Success(data) else Result.EmptyData()
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun deleteGroup(ids: List<Int>): Result<Any> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.deleteGroup(DeleteGroupRequest(groupIds = ids))
            if (response.code == 0) {
                // The parsed value is discarded; if parsing throws, the catch block returns Error
                // instead of Success, and otherwise Success carries Unit whatever the body held.
                ResponseParser.parse(response)
                Result.Success(Unit)
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun moveBooksToGroup(bookIds: List<String>, targetGroupId: Int?): Result<Any> =
        withContext(Dispatchers.IO) {
            try {
                // targetGroupId is sent as given, null included, and bookIds is not checked, so an
                // empty list is sent unchanged.
                val response = apiService.moveBooksToGroup(
                    MoveBookToGroupRequest(
                        groupId = targetGroupId,
                        bookIds = bookIds,
                    )
                )
                if (response.code == 0) {
                    ResponseParser.parse(response)
                    Result.Success(Unit)
                } else {
                    Result.Failed(response.code, response.message)
                }
            } catch (e: Throwable) {
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }
        }

    override suspend fun pinGroups(groupIds: List<Int>, pinned: Boolean, pinTime: Long): Result<Any> =
        withContext(Dispatchers.IO) {
            try {
                // One request per id, all sharing the same pinned flag and pinTime; ids [3, 7]
                // with pinned=true give two entries sent together in one call, and an empty id
                // list sends an empty array.
                val requests = groupIds.map { id ->
                    PinGroupRequest(
                        groupId = id,
                        pinned = pinned,
                        pinTime = pinTime
                    )
                }
                val response = apiService.pinGroups(requests)
                if (response.code == 0) {
                    // As in deleteGroup, only whether parsing completes affects the result.
                    ResponseParser.parse(response)
                    Result.Success(Unit)
                } else {
                    Result.Failed(response.code, response.message)
                }
            } catch (e: Throwable) {
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }
        }
}
