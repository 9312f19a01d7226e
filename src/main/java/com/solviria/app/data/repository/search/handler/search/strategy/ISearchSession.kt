package com.solviria.app.data.repository.search.handler.search.strategy

/**
 * 搜索session，负责发起sse消息接收，并转换为统一格式的消息体
 * 核心：session要实现preloadResult，保存所有的消息，
 * 以便之后能够直接使用之前预存的结果
 *
 * @param P 输入参数的type
 * @param E 搜索出来的单个ChatEvent的type，维护preloadResult
 */
interface ISearchSession<P, E> {

    /**
     * Must keep every event and the latest connection state so a later caller can replay them.
     */
    val preloadResult: PreloadResult<E>

    /**
     * 搜索接口
     *
     * @param params 搜索参数
     */
    fun search(params: P)

    /**
     * 取消当前搜索
     */
    fun cancelSearch()

    /**
     * 注入流式回调
     */
    fun setOnStream(onStream: (SearchStream<E>) -> Unit)

}
