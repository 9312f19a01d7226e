/*
 * Concrete binding for a drag-to-dismiss dialog layout whose root is a DragToDismissLayout holding
 * a content area, a drag handle and two action containers. It declares no variables, so a binding
 * pass just resets the dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.reader.R;

public class DragDismissDialogBindingImpl extends DragDismissDialogBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each id maps to a slot in the bindings array; slot 0 is the root, which has no entry
        // here.
        sViewsWithIds.put(R.id.contentRoot, 1);
        sViewsWithIds.put(R.id.dragHandleView, 2);
        sViewsWithIds.put(R.id.copyTextLayout, 3);
        sViewsWithIds.put(R.id.exportTxtLayout, 4);
    }

    private long mDirtyFlags = -1L;
    public DragDismissDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots: the root plus the four ids above.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DragDismissDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not the slot order: slot 3
        // (copyTextLayout) comes before slot 2 (dragHandleView), and the root in slot 0 comes
        // last.
        super(bindingComponent, root, 0
            , (ConstraintLayout) bindings[1]
            , (LinearLayout) bindings[3]
            , (View) bindings[2]
            , (LinearLayout) bindings[4]
            , (DragToDismissLayout) bindings[0]
            );
        // The root is reached through the dragToDismissLayout field, so no separate mRoot field is
        // kept.
        this.dragToDismissLayout.setTag(null);
        setRootTag(root);
        // invalidateAll() marks all bindings dirty so the first pass runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    public boolean setVariable(int bindingLocalId, @Nullable Object object) {
        // Returns true for any id and ignores the value, since the layout has no variables.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
