/*
 * Binds an import options layout: a DragToDismissLayout root holding a cancel area and four option
 * cards, with no variables and no data-driven views. The constructor maps six view slots, passes
 * them to the base class in its own parameter order and calls invalidateAll. invalidateAll sets
 * bit 0x1 and schedules a rebind, and executeBindings only clears that bit. As a result,
 * hasPendingBindings is true only between an invalidateAll and the next executeBindings.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public class ImportOptionsBinding extends DragDismissDialogBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    static {

        viewsWithIds = new SparseIntArray();
        // The ids fill slots 1 to 5; slot 0, the root, comes from its binding tag.
        viewsWithIds.put(R.id.flyt_cancel, 1);
        viewsWithIds.put(R.id.searchForBooksOnlineCarView, 2);
        viewsWithIds.put(R.id.importFromFileCarView, 3);
        viewsWithIds.put(R.id.importFromComputerCarView, 4);
        viewsWithIds.put(R.id.importTextCarView, 5);
    }


    private long dirtyFlags = -1;

    public ImportOptionsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 6, includes, viewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets the single bit this binding uses, so hasPendingBindings turns true until the
            // scheduled pass clears it.
            dirtyFlags = (long) 1;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any id even though nothing is stored, so callers see every variable as
        // accepted.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    private ImportOptionsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are reordered for the base constructor: root 0 comes after cancel slot 1, and the
        // cards follow in the order 4, 3, 5, 2. The order must match the base class's parameters.
        super(bindingComponent, root, 0
                , (FrameLayout) bindings[1]
                , (DragToDismissLayout) bindings[0]
                , (MaterialCardView) bindings[4]
                , (MaterialCardView) bindings[3]
                , (MaterialCardView) bindings[5]
                , (MaterialCardView) bindings[2]
        );
        this.dragToDismissLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

}
