/*
 * Immutable dialog snapshot: message items, receiving and connecting flags, an empty flag and an
 * optional selection.
 */
package conversation.uistate

data class ConversationDialogUiState(
    val conversations: List<ConversationItemUiState> = emptyList(),
    val receiving: Boolean = false,
    val connecting: Boolean = false,
    val isEmpty: Boolean  = false,
    val selectedConversationId : Long? = null,
)
