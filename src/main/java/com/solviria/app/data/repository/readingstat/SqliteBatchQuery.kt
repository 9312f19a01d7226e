/*
 * Splits a list into chunks of at most batchSize items, runs a suspend callback on each chunk one
 * after another, and joins the outputs in chunk order; one helper merges plain lists, the other
 * unwraps Result values.
 */
package com.solviria.app.data.repository.readingstat

import com.solviria.app.core.model.Result

/**
 * IN 查询分批执行时每批的默认数量。
 */
const val SQLITE_IN_QUERY_BATCH_SIZE = 500

/**
 * With 1200 ids and the default size, the query runs three times, with 500, 500 and 200 ids.
 */
suspend fun <ID, RESULT> queryByIdsInBatches(
    ids: List<ID>,
    batchSize: Int = SQLITE_IN_QUERY_BATCH_SIZE,
    query: suspend (List<ID>) -> List<RESULT>,
): List<RESULT> {
    require(batchSize > 0) { "batchSize must be greater than 0" }
    // Empty input returns without calling the query at all.
    if (ids.isEmpty()) return emptyList()

    return buildList {
        ids.chunked(batchSize).forEach { idBatch ->
            addAll(query(idBatch))
        }
    }
}

/**
 * 分批执行并合并成功结果；遇到第一个非成功结果时直接返回该结果。
 */
suspend fun <ITEM, RESPONSE> executeInResultBatches(
    items: List<ITEM>,
    batchSize: Int,
    executeBatch: suspend (List<ITEM>) -> Result<List<RESPONSE>>,
): Result<List<RESPONSE>> {
    require(batchSize > 0) { "batchSize must be greater than 0" }
    if (items.isEmpty()) return Result.Success(emptyList())

    val mergedResponse = mutableListOf<RESPONSE>()
    // Each return inside this inline forEach leaves the whole function, so later batches never run
    // and data already merged is dropped.
    items.chunked(batchSize).forEach { itemBatch ->
        when (val batchResult = executeBatch(itemBatch)) {
            is Result.Success -> mergedResponse.addAll(batchResult.data)
            is Result.Error -> return Result.Error(batchResult.exception)
            is Result.EmptyData -> return Result.EmptyData(batchResult.msg)
            is Result.Failed -> return Result.Failed(batchResult.errorCode, batchResult.errorMsg)
            Result.Idle -> return Result.Idle
        }
    }
    return Result.Success(mergedResponse)
}
