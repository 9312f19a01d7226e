/*
 * Binds a chat dialog layout to a ConversationDialogUiState, showing or hiding four views from the
 * state's empty and receiving flags. Construction maps the inflated views into an 18-slot array,
 * passes them to the superclass and queues a first full pass. setUiState or setVariable stores the
 * state, sets a dirty bit and requests a rebind. executeBindings then copies and clears the bits
 * under the object's lock, reads the state once and applies the visibilities.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import conversation.uistate.ConversationDialogUiState;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout;
import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.AlphaShimmerTextView;
import app.ui.binding.ViewBindings;

import eightbitlab.com.blurview.BlurView;

public class AiChatDialogBinding extends AiConversationDialogBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewIds;
    static {
        sIncludes = null;
        // Maps view ids to slots 5 to 17. Slots 0 to 4 are not listed because mapBindings fills
        // them from the views' tags instead.
        sViewIds = new SparseIntArray();
        sViewIds.put(R.id.blurView, 5);
        sViewIds.put(R.id.rootView, 6);
        sViewIds.put(R.id.dialogCardView, 7);
        sViewIds.put(R.id.draggableDownArrowLayout, 8);
        sViewIds.put(R.id.listContentContainer, 9);
        sViewIds.put(R.id.inputBarLayout, 10);
        sViewIds.put(R.id.ragLayout, 11);
        sViewIds.put(R.id.iv_deep_read, 12);
        sViewIds.put(R.id.tv_deep_read, 13);
        sViewIds.put(R.id.card_send, 14);
        sViewIds.put(R.id.et_send_msg, 15);
        sViewIds.put(R.id.quoteLayout, 16);
        sViewIds.put(R.id.quoteTv, 17);
    }

    public AiChatDialogBinding(DataBindingComponent bindingComponent, View root) {
        // 18 is the array length, one more than the highest slot, 17.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewIds));
    }
    private AiChatDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (BlurView) bindings[5]
            , (FrameLayout) bindings[14]
            , (RecyclerView) bindings[2]
            , (LinearLayout) bindings[7]
            , (FrameLayout) bindings[8]
            , (FrameLayout) bindings[1]
            , (AppCompatEditText) bindings[15]
            , (DragToDismissLayout) bindings[0]
            , (LinearLayout) bindings[10]
            , (AppCompatImageView) bindings[12]
            , (AppCompatImageView) bindings[3]
            , (AppCompatImageView) bindings[4]
            , (KeyboardAwareLinearLayout) bindings[9]
            , (LinearLayout) bindings[16]
            , (AppCompatTextView) bindings[17]
            , (MaterialCardView) bindings[11]
            , (LinearLayout) bindings[6]
            , (AlphaShimmerTextView) bindings[13]
        );
        // Clears the tags that mapBindings read to find these views, once mapping no longer needs
        // them.
        this.conversationRecyclerView.setTag(null);
        this.emptyView.setTag(null);
        this.dragLayout.setTag(null);
        this.ivSend.setTag(null);
        this.ivStop.setTag(null);

        // Attaches this binding to the root view so it can be found from that view; invalidateAll
        // then queues the pass that sets the first visibilities.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs the mask. Bit 0x2 on its own is enough, because
                // executeBindings tests both bits with the same 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only the chatState id is accepted; any other id returns false, telling the caller the
        // variable was not set.
        if (BR.chatState == variableId) {
            setUiState((ConversationDialogUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUiState(ConversationDialogUiState ChatState) {
        // The state is stored before its bit is set, so a pass that sees the bit also reads the
        // new object.
        this.uiState = ChatState;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.chatState);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and resets the mask under the lock. A setUiState during this pass sets a new
            // bit and requests another pass, so the change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ConversationDialogUiState ChatState = uiState;
        boolean ChatStateEmpty = false;
        boolean ChatStateReceiving = false;
        boolean ChatStateReceivingFalse = false;
        boolean ChatStateEmptyFi = false;
        boolean ChatStateEmptyTru = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null state both flags stay false: the list and send icon are shown, and
                // the empty view and stop icon are hidden.
                if (ChatState != null) {
                    // read ChatState.empty
                    ChatStateEmpty = ChatState.isEmpty();
                    // read ChatState.receiving
                    ChatStateReceiving = ChatState.getReceiving();
                }


                // read !ChatState.empty
                ChatStateEmptyFi = !ChatStateEmpty;
                // read !ChatState.receiving
                ChatStateReceivingFalse = !ChatStateReceiving;
                // read ChatState.empty ? true : false
                ChatStateEmptyTru = ChatStateEmpty;
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The four calls form two opposite pairs: list against empty view on empty, and send
            // against stop icon on receiving. Example: empty=true and receiving=true hide the list
            // and send icon and show the empty view and stop icon.
            ViewBindings.setVisible(this.conversationRecyclerView, ChatStateEmptyFi);
            ViewBindings.setVisible(this.emptyView, ChatStateEmptyTru);
            ViewBindings.setVisible(this.ivSend, ChatStateReceivingFalse);
            ViewBindings.setVisible(this.ivStop, ChatStateReceiving);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): chatState
        flag 1 (0x2L): invalidate all
    flag mapping end*/
}
