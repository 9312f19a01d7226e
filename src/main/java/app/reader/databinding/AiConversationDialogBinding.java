/*
 * Holds typed references to the views of the layout_dialog_ai_conversation layout, plus one state
 * variable, uiState, for the data binding library to fill in. A concrete subclass passes in every
 * view from the mapped layout and implements setUiState. setUiState is the only route by which
 * state reaches the layout's expressions. Callers get an instance through bind on a view inflated
 * from that layout. The one-argument bind passes DataBindingUtil's default component to the
 * deprecated two-argument form, which does the actual binding.
 */
package app.reader.databinding;

import android.view.View;

import com.solviria.app.reader.R;

public abstract class AiConversationDialogBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.recyclerview.widget.RecyclerView conversationRecyclerView;
    public final com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout dragLayout;
    public final androidx.appcompat.widget.AppCompatImageView ivStop;
    public final androidx.appcompat.widget.AppCompatEditText etSendMsg;
    public final androidx.appcompat.widget.AppCompatImageView ivSend;
    public final com.solviria.app.reader.widget.AlphaShimmerTextView tvDeepRead;
    public final android.widget.LinearLayout inputBarLayout;
    public final com.google.android.material.card.MaterialCardView ragLayout;
    public final android.widget.LinearLayout dialogCardView;
    public final com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout listContentContainer;
    public final eightbitlab.com.blurview.BlurView blurView;
    public final androidx.appcompat.widget.AppCompatTextView quoteTv;
    public final android.widget.FrameLayout draggableDownArrowLayout;
    public final androidx.appcompat.widget.AppCompatImageView ivDeepRead;
    public final android.widget.LinearLayout rootView;
    public final android.widget.FrameLayout cardSend;
    public final android.widget.FrameLayout emptyView;
    public final android.widget.LinearLayout quoteLayout;
    /**
     * Holds the last state handed to setUiState for the subclass to read when it evaluates layout
     * expressions; this class never assigns it outside that abstract setter, so it is null until a
     * subclass stores a value.
     */
    protected conversation.uistate.ConversationDialogUiState uiState;

    /**
     * The parameter order (blurView, cardSend, conversationRecyclerView, …) is not the field
     * declaration order, and each argument is stored by name. A subclass must therefore pass views
     * in parameter order. Several parameters share a type, such as the three AppCompatImageView
     * and four LinearLayout ones, so swapping two of them still compiles but wires each field to
     * the wrong view.
     */
    protected AiConversationDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , eightbitlab.com.blurview.BlurView blurView
        , android.widget.FrameLayout cardSend
        , androidx.recyclerview.widget.RecyclerView conversationRecyclerView
        , android.widget.LinearLayout dialogCardView
        , android.widget.FrameLayout draggableDownArrowLayout
        , android.widget.FrameLayout emptyView
        , androidx.appcompat.widget.AppCompatEditText etSendMsg
        , com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout dragLayout
        , android.widget.LinearLayout inputBarLayout
        , androidx.appcompat.widget.AppCompatImageView ivDeepRead
        , androidx.appcompat.widget.AppCompatImageView ivSend
        , androidx.appcompat.widget.AppCompatImageView ivStop
        , com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout listContentContainer
        , android.widget.LinearLayout quoteLayout
        , androidx.appcompat.widget.AppCompatTextView quoteTv
        , com.google.android.material.card.MaterialCardView ragLayout
        , android.widget.LinearLayout rootView
        , com.solviria.app.reader.widget.AlphaShimmerTextView tvDeepRead
    ) {
        // The base class keeps the binding component, the root view and the number of observable
        // local fields this binding may register.
        super(_bindingComponent, _root, _localFieldCount);
        this.conversationRecyclerView = conversationRecyclerView;
        this.dragLayout = dragLayout;
        this.ivStop = ivStop;
        this.etSendMsg = etSendMsg;
        this.ivSend = ivSend;
        this.tvDeepRead = tvDeepRead;
        this.inputBarLayout = inputBarLayout;
        this.ragLayout = ragLayout;
        this.dialogCardView = dialogCardView;
        this.listContentContainer = listContentContainer;
        this.blurView = blurView;
        this.quoteTv = quoteTv;
        this.draggableDownArrowLayout = draggableDownArrowLayout;
        this.ivDeepRead = ivDeepRead;
        this.rootView = rootView;
        this.cardSend = cardSend;
        this.emptyView = emptyView;
        this.quoteLayout = quoteLayout;
    }

    /**
     * Declared without a body, so storing the value and scheduling a rebind are entirely up to the
     * subclass.
     */
    public abstract void setUiState(conversation.uistate.ConversationDialogUiState uiState);

    /**
     * Delegates to the two-argument overload with whatever default component DataBindingUtil
     * currently holds.
     */
    public static AiConversationDialogBinding bind(android.view.View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AiConversationDialogBinding bind(android.view.View view, Object component) {
        // ViewDataBinding.bind resolves the binding for layout_dialog_ai_conversation; the cast to
        // this abstract type succeeds only when the returned object is an instance of it.
        return (AiConversationDialogBinding)androidx.databinding.ViewDataBinding.bind(component, view, R.layout.layout_dialog_ai_conversation);
    }
}
