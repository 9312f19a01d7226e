/*
 * Wraps the RAG API for suspending callers: it checks a book's knowledge-base build status and
 * triggers a build, and executeRequest returns each call as a Result.
 */
package com.solviria.app.reader.data.datasource.remote.rag

import com.solviria.app.core.model.Result
import com.solviria.app.core.network.executeRequest
import app.network.api.RagApi
import app.network2.ApiClient
import com.solviria.app.reader.data.model.network.request.RagBuildRequest
import com.solviria.app.reader.data.model.network.response.RagStatusResponse

/**
 * 知识库构建 Remote DataSource
 *
 * 负责后端构建操作：查询构建状态、触发构建。
 */
class RagBuildDataSource(private val retrofitClient: ApiClient) {

  companion object

  /**
   * The service is created on first use and then reused for later calls.
   */
  private val apiService by lazy { retrofitClient.createService(RagApi::class.java) }

  /**
   * 查询知识库构建状态
   *
   * @param md5 书籍 MD5
   */
  suspend fun getBuildStatus(md5: String): Result<RagStatusResponse> {
    return executeRequest {
      apiService.getRagStatus(md5)
    }
  }

  /**
   * 触发知识库构建
   *
   * @param bookId 书籍ID
   */
  suspend fun startBuild(bookId: String): Result<Any> {
    return executeRequest {
      // Only the book ID is sent, and the payload is typed Any, so callers get success or failure
      // but no typed body.
      apiService.buildRag(RagBuildRequest(bookId))
    }
  }
}
