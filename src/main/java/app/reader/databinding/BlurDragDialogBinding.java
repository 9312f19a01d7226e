/*
 * Holds direct references to the thirteen views of a dialog layout as public final fields, so
 * callers can reach them without lookups. A subclass finds and casts each view and passes it
 * through the protected constructor, which stores it once. The fields are a BlurView, a
 * DragToDismissLayout, two ScrollViews, three text views, four image views, a card and two plain
 * layouts. Nothing here observes data; rebinding is left to ViewDataBinding.
 */
package app.reader.databinding;

import android.view.View;

/**
 * Abstract, so only a subclass calling the protected constructor can supply the views.
 */
public abstract class BlurDragDialogBinding extends androidx.databinding.ViewDataBinding {

    public final eightbitlab.com.blurview.BlurView blurView;
    public final androidx.appcompat.widget.AppCompatImageView closeIv;
    public final android.widget.LinearLayout contentLayoutWithoutBlurView;
    public final androidx.appcompat.widget.AppCompatImageView editIv;
    public final com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout gestureRootView;
    public final android.widget.ScrollView noteScroll;
    public final androidx.appcompat.widget.AppCompatTextView noteTv;
    public final com.google.android.material.card.MaterialCardView panelCardView;
    public final android.widget.ScrollView quoteScroll;
    public final androidx.appcompat.widget.AppCompatTextView quoteTv;
    public final android.widget.FrameLayout frameContainer;
    public final androidx.appcompat.widget.AppCompatImageView slideCloseIv;
    public final androidx.appcompat.widget.AppCompatTextView updateTimeTv;

    /**
     * The arguments are positional, and several share a type. closeIv, editIv and slideCloseIv are
     * all AppCompatImageView, so swapping two of them compiles but wires the wrong view.
     * _localFieldCount goes to ViewDataBinding unchanged as the number of observable fields it
     * tracks.
     */
    protected BlurDragDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , eightbitlab.com.blurview.BlurView blurView
        , androidx.appcompat.widget.AppCompatImageView closeIv
        , android.widget.LinearLayout contentLayoutWithoutBlurView
        , androidx.appcompat.widget.AppCompatImageView editIv
        , com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout gestureRootView
        , android.widget.ScrollView noteScroll
        , androidx.appcompat.widget.AppCompatTextView noteTv
        , com.google.android.material.card.MaterialCardView panelCardView
        , android.widget.ScrollView quoteScroll
        , androidx.appcompat.widget.AppCompatTextView quoteTv
        , android.widget.FrameLayout frameContainer
        , androidx.appcompat.widget.AppCompatImageView slideCloseIv
        , androidx.appcompat.widget.AppCompatTextView updateTimeTv
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.blurView = blurView;
        this.closeIv = closeIv;
        this.contentLayoutWithoutBlurView = contentLayoutWithoutBlurView;
        this.editIv = editIv;
        this.gestureRootView = gestureRootView;
        this.noteScroll = noteScroll;
        this.noteTv = noteTv;
        this.panelCardView = panelCardView;
        this.quoteScroll = quoteScroll;
        this.quoteTv = quoteTv;
        this.frameContainer = frameContainer;
        this.slideCloseIv = slideCloseIv;
        this.updateTimeTv = updateTimeTv;
    }

}
