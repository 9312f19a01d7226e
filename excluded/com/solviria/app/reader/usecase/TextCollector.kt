/*
 * Adapts a flow of streamed text pieces into use-case calls: each emitted string goes through
 * collectText to handleStreaming, in order.
 */
package com.solviria.app.reader.usecase

import kotlinx.coroutines.flow.FlowCollector

/**
 * 文本流收集器
 * 负责将流式文本分发给对应的处理器
 */
internal class TextCollector(
    private val useCase: AiConversationUseCase // 紧密耦合，直接依赖
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        collectText(value)
    }

    suspend fun collectText(text: String) {
        useCase.handleStreaming(text)
    }
}
