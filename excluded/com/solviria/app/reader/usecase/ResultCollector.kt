/*
 * Adapts a flow of StreamChunk values into use-case calls: each emitted chunk passes through
 * collectResult to handleStateChange, in arrival order.
 */
package com.solviria.app.reader.usecase

import ai.chunk.StreamChunk
import kotlinx.coroutines.flow.FlowCollector

/**
 * 结果流收集器
 * 负责将StreamChunk分发给对应的处理器
 */
internal class ResultCollector(
    private val useCase: AiConversationUseCase // 紧密耦合，直接依赖
) : FlowCollector<StreamChunk> {

    override suspend fun emit(value: StreamChunk) {
        collectResult(value)
    }

    suspend fun collectResult(chunk: StreamChunk) {
        useCase.handleStateChange(chunk)
    }
}
