package com.solviria.app.data.repository.search.handler.search.strategy

import com.solviria.app.core.network.sse.ConnectionState

/**
 * 搜索流数据
 * */
sealed class SearchStream<out E> {
    /**
     * 搜索结果事件
     * */
    data class Event<out E>(val event: E) : SearchStream<E>()

    /**
     * 搜索状态
     * */
    data class State(val state: ConnectionState) : SearchStream<Nothing>()
}
