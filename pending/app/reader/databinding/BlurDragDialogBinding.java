package app.reader.databinding;

import android.view.View;

/**
 * Holds the views of a dialog that is dismissed by dragging. The content card sits between a top
 * scroll area and a bottom scroll area, and the dialog also has back, close and action controls.
 * This class only stores the references.
 */
public abstract class BlurDragDialogBinding extends androidx.databinding.ViewDataBinding {

    public final eightbitlab.com.blurview.BlurView blurView;
    public final androidx.appcompat.widget.AppCompatImageView ivBack;
    public final android.widget.LinearLayout buttonsLayout;
    public final androidx.appcompat.widget.AppCompatImageView ivIcon;
    public final com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout dragLayout;
    public final android.widget.ScrollView scrollViewTop;
    public final androidx.appcompat.widget.AppCompatTextView tvHeader;
    public final com.google.android.material.card.MaterialCardView cardContent;
    public final android.widget.ScrollView scrollViewBottom;
    public final androidx.appcompat.widget.AppCompatTextView tvFooter;
    public final android.widget.FrameLayout frameContainer;
    public final androidx.appcompat.widget.AppCompatImageView ivClose;
    public final androidx.appcompat.widget.AppCompatTextView tvAction;

    /**
     * There are thirteen positional view arguments. Any implementing class must pass them in this
     * order. Several of them have the same type, such as three AppCompatImageViews and three
     * AppCompatTextViews, so a swap compiles and puts a view in the wrong field.
     */
    protected BlurDragDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , eightbitlab.com.blurview.BlurView blurView
        , androidx.appcompat.widget.AppCompatImageView ivBack
        , android.widget.LinearLayout buttonsLayout
        , androidx.appcompat.widget.AppCompatImageView ivIcon
        , com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout dragLayout
        , android.widget.ScrollView scrollViewTop
        , androidx.appcompat.widget.AppCompatTextView tvHeader
        , com.google.android.material.card.MaterialCardView cardContent
        , android.widget.ScrollView scrollViewBottom
        , androidx.appcompat.widget.AppCompatTextView tvFooter
        , android.widget.FrameLayout frameContainer
        , androidx.appcompat.widget.AppCompatImageView ivClose
        , androidx.appcompat.widget.AppCompatTextView tvAction
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.blurView = blurView;
        this.ivBack = ivBack;
        this.buttonsLayout = buttonsLayout;
        this.ivIcon = ivIcon;
        this.dragLayout = dragLayout;
        this.scrollViewTop = scrollViewTop;
        this.tvHeader = tvHeader;
        this.cardContent = cardContent;
        this.scrollViewBottom = scrollViewBottom;
        this.tvFooter = tvFooter;
        this.frameContainer = frameContainer;
        this.ivClose = ivClose;
        this.tvAction = tvAction;
    }

}
