package com.solviria.app.data.repository.search.handler.search.strategy

/**
 * 搜索决策引擎，负责驱动各种Handler进行流式搜索
 *
 * @param P 搜索入参类型
 * @param E 单个流event的类型
 */
interface ISearchHandler<P, E> {

    /**
     * 搜索接口
     *
     * @param params 搜索参数
     * @param onStream 流式事件回调
     */
    fun search(params: P, onStream: ((SearchStream<E>) -> Unit)?)

    /**
     * 批量搜索
     *
     * @param paramList 搜索参数列表
     */
    fun batchSearch(paramList: List<P>)

    /**
     * 取消当前搜索
     *
     * @param searchKey 对应的搜索key
     */
    fun cancelSearch(searchKey: SearchKey)

    /**
     * 批量取消搜索
     *
     * @param searchKeyList 对应的搜索key列表
     */
    fun cancelBatchSearch(searchKeyList: List<SearchKey>)

    /**
     * 取消所有搜索
     */
    fun cancelAllSearch()

}
