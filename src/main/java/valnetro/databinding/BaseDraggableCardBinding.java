/*
 * Abstract data-binding base that exposes the views of a card panel wrapped in a
 * DragToDismissLayout, with title and notice texts and a FrameLayout for content. It declares no
 * bound variables. A subclass finds the views in the inflated tree and hands them to the
 * constructor, which stores each one in a final field, so the references never change after
 * construction.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public abstract class BaseDraggableCardBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final View divider;
    @NonNull
    public final AppCompatTextView noticeText;
    @NonNull
    public final FrameLayout contentFrame;
    @NonNull
    public final DragToDismissLayout dismissLayout;
    @NonNull
    public final AppCompatTextView titleText;
    @NonNull
    public final MaterialCardView panelCard;

    /**
     * Parameters arrive in a different order from the field declarations. Callers must match this
     * order, because two of them are AppCompatTextView and a swap would still compile.
     */
    protected BaseDraggableCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppCompatTextView titleText
        , View divider
        , AppCompatTextView noticeText
        , FrameLayout contentFrame
        , DragToDismissLayout dismissLayout
        , MaterialCardView panelCard
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.divider = divider;
        this.noticeText = noticeText;
        this.contentFrame = contentFrame;
        this.dismissLayout = dismissLayout;
        this.panelCard = panelCard;
    }
}
