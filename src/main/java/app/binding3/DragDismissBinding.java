/*
 * Holds the views of a drag-to-dismiss sheet: a DragToDismissLayout wrapping a card, a down-arrow
 * frame, a header view and a book list. The constructor stores each view once in a final field,
 * and there is no variable.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public abstract class DragDismissBinding extends androidx.databinding.ViewDataBinding {
    public final MaterialCardView cardView;
    public final FrameLayout draggableDownArrowLayout;
    public final View blankView;
    public final RecyclerView bookRecyclerView;
    public final DragToDismissLayout dragLayout;
    protected DragDismissBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,View headerView
        ,androidx.recyclerview.widget.RecyclerView listView
        ,com.google.android.material.card.MaterialCardView cardView
        ,android.widget.FrameLayout frameLayout
        ,com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout dragLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        // Parameter names differ from the field names: headerView becomes blankView, listView
        // becomes bookRecyclerView and frameLayout becomes draggableDownArrowLayout.
        this.blankView = headerView;
        this.bookRecyclerView = listView;
        this.cardView = cardView;
        this.draggableDownArrowLayout = frameLayout;
        this.dragLayout = dragLayout;
    }
}
