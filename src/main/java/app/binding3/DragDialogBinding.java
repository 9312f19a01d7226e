/*
 * Declares the views of a draggable dialog that a subclass supplies: a cancel area, the
 * drag-to-dismiss layout, a card and a list.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public abstract class DragDialogBinding extends ViewDataBinding {

    public final FrameLayout flytCancel;

    public final DragToDismissLayout dragLayout;

    public final MaterialCardView card;

    public final RecyclerView rvSort;

    /**
     * Stored by position: container becomes flytCancel and list becomes rvSort.
     */
    protected DragDialogBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout container,
            DragToDismissLayout dragLayout, MaterialCardView card, RecyclerView list) {
        super(_bindingComponent, _root, _localFieldCount);
        this.flytCancel=container;
        this.dragLayout=dragLayout;
        this.card=card;
        this.rvSort=list;
    }

}
