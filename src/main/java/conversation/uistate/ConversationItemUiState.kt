package conversation.uistate

import com.solviria.app.ui.list.ListItem
import com.solviria.app.reader.model.ReaderConversation
import rag.RagProgress

data class ConversationItemUiState(
    val id: Long = -1L,
    val content: MessageContent = MessageContent("test"),
    val type: ReaderConversation.MessageType = ReaderConversation.MessageType.SEND,
    val voteStatus: ReaderConversation.VoteStatus = ReaderConversation.VoteStatus.NONE,
    val ragState: RagProgress = RagProgress.Completed,
    val reference: String? = null,
    val sequenceId: String? = null,
    val createdAt: Long = -1,
    val isSelected: Boolean = false,
    val isLoading: Boolean = false,
    val isShowRetry: Boolean = false,
    val showOperation: Boolean = false,
    val isRagOpen: Boolean = false,
    val isFinish: Boolean = true,
    val showAiGeneratedDisclaimer: Boolean = false,
    val playPauseAction: () -> Unit = {},
    val onCopy: (String) -> Unit = {},
    val onLike: (ReaderConversation.VoteStatus) -> Unit = {},
    val onDislike: (ReaderConversation.VoteStatus) -> Unit = {},
    val onRetry: () -> Unit = {},
    override val itemViewType: Int = type.ordinal
) : ListItem {
    /** The answer's status row (analysing / answer based on the book) shows while RAG is on. */
    val isHeaderVisible: Boolean get() = isRagOpen

    /** The book analysis is done: the answer is based on the book (item_deep_read_answer). */
    val isAnswerReady: Boolean get() = ragState is RagProgress.Completed
}
