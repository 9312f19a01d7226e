/*
 * Adapts a flow of SSE connection-state events into use-case calls: each emitted value passes
 * through collectEvent to handleSseState, unchanged and in arrival order.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.core.network.sse.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 事件流收集器
 * 负责将SSE连接状态事件分发给对应的处理器
 */
internal class EventCollector(
    private val useCase: AiConversationUseCase // 紧密耦合，直接依赖
) : FlowCollector<ConnectionState> {

    override suspend fun emit(value: ConnectionState) {
        collectEvent(value)
    }

    suspend fun collectEvent(event: ConnectionState) {
        useCase.handleSseState(event)
    }
}
