/*
 * Binds chat messages to layouts chosen by message type and appends one extra row after them that
 * uses a line layout. getItemCount adds that row. getItemType gives it view type -1 by checking
 * the position against getDataCount. getLayoutRes then maps -1 and the message-type ordinals to
 * layouts.
 */
package com.solviria.app.reader.widget.aiconversation

import androidx.databinding.ViewDataBinding
import app.binding2.MultiTypeBindingAdapter
import conversation.uistate.ConversationItemUiState
import com.solviria.app.core.R
import com.solviria.app.reader.BR
import com.solviria.app.reader.model.ReaderConversation

class ConversationMessageAdapter: MultiTypeBindingAdapter<ConversationItemUiState>() {

    companion object {}

    // One extra trailing row (view type -1) follows the messages.
    override fun getItemCount(): Int {
        return super.getItemCount() + 1
    }

    /**
     * View types other than -1 are matched against MessageType ordinals, so reordering that enum
     * changes which layout each type gets; any unmatched value throws.
     */
    override fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            -1 -> R.layout.core_item_line

            ReaderConversation.MessageType.SEND.ordinal -> com.solviria.app.reader.R.layout.layout_item_send_msg

            ReaderConversation.MessageType.RECEIVE.ordinal,
            ReaderConversation.MessageType.SYSTEM_ERROR.ordinal -> com.solviria.app.reader.R.layout.layout_item_receive_msg

            ReaderConversation.MessageType.RAG_ACTIVATING.ordinal,
            ReaderConversation.MessageType.RAG_ERROR.ordinal -> com.solviria.app.reader.R.layout.layout_item_rag_msg

            else -> throw IllegalStateException("Unknown viewType: ${viewType}")
        }
    }


    override fun bindItem(
        binding: ViewDataBinding,
        item: ConversationItemUiState,
        position: Int,
        viewType: Int
    ) {
        // The sent row's binding takes the item as "item", the answer and hint rows' as "viewModel".
        if (!binding.setVariable(BR.item, item)) binding.setVariable(BR.viewModel, item)
        binding.executePendingBindings()
    }

    override fun getItemType(item: ConversationItemUiState?, position: Int): Int {
        // With 3 messages, positions 0 to 2 use their itemViewType and position 3 gets -1; a null
        // item also gets -1.
        return if (position < getDataCount() && item != null) item.itemViewType else -1
    }

    fun getDataCount(): Int {
        return super.getItemCount()
    }
}
