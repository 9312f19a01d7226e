package app.reader.databinding;

import android.view.View;

import com.solviria.app.reader.R;

/**
 * Holds the views of layout_dialog_ai_conversation, plus the uiState variable a subclass binds.
 */
public abstract class AiConversationDialogBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.recyclerview.widget.RecyclerView messageList;
    public final com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout dragLayout;
    public final androidx.appcompat.widget.AppCompatImageView micIcon;
    public final androidx.appcompat.widget.AppCompatEditText inputField;
    public final androidx.appcompat.widget.AppCompatImageView attachIcon;
    public final com.solviria.app.reader.widget.AlphaShimmerTextView shimmerText;
    public final android.widget.LinearLayout headerRow;
    public final com.google.android.material.card.MaterialCardView cardContainer;
    public final android.widget.LinearLayout inputBar;
    public final com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout keyboardLayout;
    public final eightbitlab.com.blurview.BlurView blurBackground;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final android.widget.FrameLayout contentFrame;
    public final androidx.appcompat.widget.AppCompatImageView sendIcon;
    public final android.widget.LinearLayout bottomRow;
    public final android.widget.FrameLayout rootFrame;
    public final android.widget.FrameLayout sheetFrame;
    public final android.widget.LinearLayout footerRow;
    /**
     * Written through setUiState in the implementing class. It is null until that is called.
     */
    protected conversation.uistate.ConversationDialogUiState uiState;

    /**
     * The parameter order differs from the field order. Callers must pass the views in parameter
     * order.
     */
    protected AiConversationDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , eightbitlab.com.blurview.BlurView blurBackground
        , android.widget.FrameLayout rootFrame
        , androidx.recyclerview.widget.RecyclerView messageList
        , android.widget.LinearLayout inputBar
        , android.widget.FrameLayout contentFrame
        , android.widget.FrameLayout sheetFrame
        , androidx.appcompat.widget.AppCompatEditText inputField
        , com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout dragLayout
        , android.widget.LinearLayout headerRow
        , androidx.appcompat.widget.AppCompatImageView sendIcon
        , androidx.appcompat.widget.AppCompatImageView attachIcon
        , androidx.appcompat.widget.AppCompatImageView micIcon
        , com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout keyboardLayout
        , android.widget.LinearLayout footerRow
        , androidx.appcompat.widget.AppCompatTextView titleText
        , com.google.android.material.card.MaterialCardView cardContainer
        , android.widget.LinearLayout bottomRow
        , com.solviria.app.reader.widget.AlphaShimmerTextView shimmerText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.messageList = messageList;
        this.dragLayout = dragLayout;
        this.micIcon = micIcon;
        this.inputField = inputField;
        this.attachIcon = attachIcon;
        this.shimmerText = shimmerText;
        this.headerRow = headerRow;
        this.cardContainer = cardContainer;
        this.inputBar = inputBar;
        this.keyboardLayout = keyboardLayout;
        this.blurBackground = blurBackground;
        this.titleText = titleText;
        this.contentFrame = contentFrame;
        this.sendIcon = sendIcon;
        this.bottomRow = bottomRow;
        this.rootFrame = rootFrame;
        this.sheetFrame = sheetFrame;
        this.footerRow = footerRow;
    }

    public abstract void setUiState(conversation.uistate.ConversationDialogUiState uiState);

    public static AiConversationDialogBinding bind(android.view.View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AiConversationDialogBinding bind(android.view.View view, Object component) {
        // Binds an already inflated view. The cast fails if the view's layout is a different one.
        return (AiConversationDialogBinding)androidx.databinding.ViewDataBinding.bind(component, view, R.layout.layout_dialog_ai_conversation);
    }
}
