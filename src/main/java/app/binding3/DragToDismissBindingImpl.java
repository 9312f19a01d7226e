/*
 * Concrete DragDialogBinding that takes a DragToDismissLayout root, a panel card, a cancel frame
 * and a sort RecyclerView from the inflated view tree. It declares no bindable variables. Its one
 * dirty flag only records that a rebind was requested, and executeBindings clears it without
 * touching any view.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public class DragToDismissBindingImpl extends DragDialogBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray sViewsWithIds;

    private long mDirtyFlags;

    static {
        includedLayouts = null;
        // Maps each view id to its slot in the array that mapBindings fills; slot 0 is the root,
        // so the three ids take slots 1 to 3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.panelCardView, 1);
        sViewsWithIds.put(R.id.flyt_cancel, 2);
        sViewsWithIds.put(R.id.rv_sort, 3);
    }

    public DragToDismissBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includedLayouts, sViewsWithIds));
    }

    private DragToDismissBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0, since nothing here is observed; onFieldChange accordingly always
        // returns false.
        super(bindingComponent, root, 0, (FrameLayout) bindings[2], (DragToDismissLayout) bindings[0], (MaterialCardView) bindings[1], (RecyclerView) bindings[3]);
        mDirtyFlags = -1L;

        // Clears the layout tag the root carried for mapBindings before setRootTag attaches this
        // binding to it.
        this.dragLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }

        return false;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        // Returns true for any id without storing the value.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
