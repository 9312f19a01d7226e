/*
 * Abstract data-binding base for a sheet whose views include a DragToDismissLayout, a card panel,
 * a RecyclerView and a FrameLayout. It declares no bound variables. LanguageSheetBinding looks
 * these views up in the inflated tree and passes them to the constructor, which keeps each one in
 * a final field for direct access.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public abstract class BaseLanguageSheetBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final View blankView;
    @NonNull
    public final FrameLayout draggableDownArrowLayout;
    @NonNull
    public final DragToDismissLayout dismissLayout;
    @NonNull
    public final RecyclerView langRecyclerView;
    @NonNull
    public final MaterialCardView panelCardView;

    /**
     * In LanguageSheetBinding the dismissLayout argument is the root at slot 0, while the other
     * four come from id lookups in slots 1 to 4.
     */
    protected BaseLanguageSheetBinding(Object _bindingComponent, View _root, int _localFieldCount
        , View blankView
        , FrameLayout draggableDownArrowLayout
        , DragToDismissLayout dismissLayout
        , RecyclerView langRecyclerView
        , MaterialCardView panelCardView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.blankView = blankView;
        this.draggableDownArrowLayout = draggableDownArrowLayout;
        this.dismissLayout = dismissLayout;
        this.langRecyclerView = langRecyclerView;
        this.panelCardView = panelCardView;
    }
}
