/*
 * Holds the views of a group selection row: a LinearLayout root, an inner row, a group icon, a
 * name, a check icon and a divider line. No variables are declared, so the binding sets no data
 * and executeBindings only clears the dirty flag. Code elsewhere fills the views through the
 * fields the parent type receives.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class GroupItemBinding extends ItemRowBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Six views in all: the root is index 0, and these five are found by id at indices 1 to 5.
        sViewsWithIds.put(com.solviria.app.R.id.llSelectGroupRoot, 1);
        sViewsWithIds.put(com.solviria.app.R.id.ivSelectGroupIcon, 2);
        sViewsWithIds.put(com.solviria.app.R.id.tvSelectGroupName, 3);
        sViewsWithIds.put(com.solviria.app.R.id.ivGroupCheckIcon, 4);
        sViewsWithIds.put(com.solviria.app.R.id.viewGroupLine, 5);
    }
    private final LinearLayout root;

    private long dirtyFlags = -1;
    public GroupItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private GroupItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passed in the parent's constructor order, not index order: check icon 4, group icon 2,
        // row 1, name 3, divider 5.
        super(bindingComponent, root, 0
            , (AppCompatImageView) bindings[4]
            , (AppCompatImageView) bindings[2]
            , (LinearLayout) bindings[1]
            , (AppCompatTextView) bindings[3]
            , (View) bindings[5]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The single bit 0x1 stands for a full rebind, which here does nothing but clear
                // the flag.
                dirtyFlags = 0x1L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Any variable id is accepted and ignored, since the row binds no data.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
