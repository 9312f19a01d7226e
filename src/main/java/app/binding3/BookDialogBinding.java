/*
 * Binds a drag-to-dismiss dialog layout that has no bound values. The public constructor locates
 * five views by root position or id, passes them to DragDismissBinding, and marks the binding
 * dirty. invalidateAll sets one flag and schedules a rebind, and executeBindings only clears that
 * flag. hasPendingBindings therefore reports whether that clearing pass has run yet.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public class BookDialogBinding extends DragDismissBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with all bits set, so hasPendingBindings is true before the first pass;
     * executeBindings resets it to 0.
     */
    private long dirtyFlags = -1L;

    public BookDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills an array of five slots: slot 0 holds the root drag layout, and slots 1
        // to 4 hold the views whose ids are registered in sViewsWithIds.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private BookDialogBinding(androidx.databinding.DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (View) bindings[1], (RecyclerView) bindings[4], (MaterialCardView) bindings[2], (FrameLayout) bindings[3], (DragToDismissLayout) bindings[0]);
        dragLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }

    static {
        sIncludes = null;
        // Maps each view id to its slot in the array built by mapBindings; slot 0 stays reserved
        // for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.blankView, 1);
        sViewsWithIds.put(R.id.dialogCardView, 2);
        sViewsWithIds.put(R.id.draggableDownArrowLayout, 3);
        sViewsWithIds.put(R.id.bookRecyclerView, 4);
    }
}
