/*
 * Projects a ReaderConversation into a ConversationItemUiState for display. Most fields are passed
 * through, while the display flags are derived from the message type and from both the message's
 * own rag state and the caller's current one. The callbacks are passed in unchanged. The private
 * helper wraps the raw content string with the current time, so that timestamp marks when mapping
 * ran, while createdAt is passed through separately.
 */
package com.solviria.app.reader.model

import app.config2.BasePackageConfigProvider
import com.solviria.app.reader.model.ReaderConversation.MessageType
import com.solviria.app.reader.model.ReaderConversation.VoteStatus
import conversation.uistate.ConversationItemUiState
import conversation.uistate.MessageContent
import rag.RagProgress

/**
 * UI 渲染投影：将单条 ReaderConversation 转换为 UI 展示模型
 */
fun ReaderConversation.toUiState(
    curRagState: RagProgress = RagProgress.Completed,
    onCopy: (String) -> Unit = {},
    onLike: (VoteStatus) -> Unit = {},
    onDislike: (VoteStatus) -> Unit = {},
    onRetry: () -> Unit = {}
): ConversationItemUiState {
    // Retry shows only for a received message whose own ragState is still Loading while
    // curRagState is Cancelled. Operations show only for received messages, and the disclaimer
    // also needs the config flag to be set.
    return ConversationItemUiState(
        id = this.id,
        content = createMessageEntry(this.content),
        type = this.messageType,
        voteStatus = this.voteStatus,
        ragState = this.ragState,
        reference = this.reference,
        sequenceId = this.sequenceId,
        createdAt = this.createdAt,
        isShowRetry = curRagState is RagProgress.Cancelled && this.ragState is RagProgress.Loading && this.messageType == MessageType.RECEIVE,
        showOperation = this.messageType == MessageType.RECEIVE,
        isRagOpen = this.ragState is RagProgress.Cancelled,
        isFinish = this.isComplete,
        //显示AI生成免责声明
        showAiGeneratedDisclaimer = BasePackageConfigProvider.getConfig().showAiGeneratedDisclaimer && this.messageType == MessageType.RECEIVE,
        onCopy = onCopy,
        onLike = onLike,
        onDislike = onDislike,
        onRetry = onRetry
    )
}

/**
 * 创建 MessageContent，时间戳取当前时间
 */
private fun createMessageEntry(jsonContent: String): MessageContent {
    return MessageContent(
        text = jsonContent,
        timestamp = System.currentTimeMillis()
    )
}
