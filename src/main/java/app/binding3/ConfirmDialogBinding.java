/*
 * Binds a confirmation dialog with a title, a message and two buttons, all inside a FrameLayout
 * root. It declares no variables and no observed fields, so binding only clears the dirty flag
 * that invalidateAll sets. The views are exposed through the superclass for callers to use
 * directly.
 */
package app.binding3;

import androidx.annotation.Nullable;

public class ConfirmDialogBinding extends DialogWebImportLeaveConfirmationBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.tvDialogTitle, 1);
        sViewsWithIds.put(com.solviria.app.R.id.tvDialogMessage, 2);
        sViewsWithIds.put(com.solviria.app.R.id.btnCancel, 3);
        sViewsWithIds.put(com.solviria.app.R.id.btnLeave, 4);
    }
    private final android.widget.FrameLayout rootLayout;
    private long mDirtyFlags = -1L;
    public ConfirmDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ConfirmDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // The views go to the superclass in slot order 3, 4, 2, 1, which the id table shows as
        // btnCancel, btnLeave, tvDialogMessage and tvDialogTitle.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        // Only the root is found by tag; the other four views are matched by id.
        this.rootLayout.setTag(null);
        setRootTag(root);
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
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Reports true for every id and stores nothing.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    @Override
    protected void executeBindings() {
        // Clears the 0x1 set by invalidateAll, so hasPendingBindings reports false after the first
        // pass.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
