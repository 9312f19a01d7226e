package com.solviria.app.data.repository.search.handler.search.strategy

/**
 * 搜索参数
 * */
sealed class SearchParam(open val searchKey: SearchKey) {

    /**
     * 书源搜索参数
     * */
    abstract class BookSourceParam(
        override val searchKey: SearchKey,
        open val totalSourceIdSet: Set<String>,
        open val captureCountEachSource: Int,
    ) : SearchParam(searchKey)

    /**
     * 传统搜索参数
     * */
    data class TraditionalParam(
        override val searchKey: SearchKey.TraditionalSearchKey,
        val queryUrl: String,
        override val totalSourceIdSet: Set<String>,
        override val captureCountEachSource: Int,
    ) : BookSourceParam(searchKey, totalSourceIdSet, captureCountEachSource)

    /**
     * 强力搜索参数
     * */
    data class AdvanceParam(
        override val searchKey: SearchKey.AdvanceSearchKey,
        val queryUrl: String,
        override val totalSourceIdSet: Set<String>,
        override val captureCountEachSource: Int,
        val options: Map<String, Any>,
    ) : BookSourceParam(searchKey, totalSourceIdSet, captureCountEachSource)


    /**
     * AI搜索参数
     * */
    data class AiParam(
        override val searchKey: SearchKey.AISearchKey,
        val queryUrl: String,
    ) : SearchParam(searchKey)
}
