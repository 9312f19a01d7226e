/*
 * Concrete binding for a layout with a LinearLayout root and two LinearLayouts found by id.
 * mapBindings walks the inflated tree into a three-slot array. The private constructor hands slots
 * 1 and 2 to the superclass, keeps slot 0 as the root and marks the binding dirty. With no
 * variables or observed fields, a bind only clears the dirty flag.
 */
package app.reader.databinding;

import android.view.View;

public class LocalWebImportBinding extends FontImportOptionsBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Keys are view ids and values are array slots; slot 0 is left for the root, so the map
        // starts at 1.
        sViewsWithIds.put(com.solviria.app.reader.R.id.layout_local_import, 1);
        sViewsWithIds.put(com.solviria.app.reader.R.id.layout_web_import, 2);
    }
    // views
    private final android.widget.LinearLayout mRootLayout;

    public LocalWebImportBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private LocalWebImportBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            );
        this.mRootLayout = (android.widget.LinearLayout) bindings[0];
        this.mRootLayout.setTag(null);
        setRootTag(root);
        // This runs after the mDirtyFlags initializer, which Java applies once super returns, so
        // the flag ends at 1 rather than all ones.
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
