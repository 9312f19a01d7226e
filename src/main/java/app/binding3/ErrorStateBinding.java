/*
 * Shows an error layout or not from one Boolean. setChecked stores the value and requests a
 * rebind, and executeBindings unboxes it and passes the result to setVisible on the root layout.
 */
package app.binding3;

import android.view.View;

public class ErrorStateBinding extends app.binding3.ToggleBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        // The error image and description have ids but no expressions. They take slots 1 and 2 and
        // go to the superclass, while slot 0 is the root layout.
        sViewsWithIds.put(com.solviria.app.R.id.iv_error, 1);
        sViewsWithIds.put(com.solviria.app.R.id.tv_description, 2);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mRootLayout;

    public ErrorStateBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ErrorStateBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.mRootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mRootLayout.setTag(null);
        setRootTag(root);
        // Sets bit 0x2 so the first pass applies the visibility even before any value is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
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
        // Variable id 66 is the only one this layout takes; any other id returns false.
        if (66 == variableId) {
            setChecked((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setChecked(java.lang.Boolean Checked) {
        // A null value is accepted here and read as false when bound.
        this.state = Checked;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(66);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Flags are read and cleared under the lock, so a setChecked during the pass queues
            // another pass.
            mDirtyFlags = 0;
        }
        java.lang.Boolean checked = this.state;
        boolean checkedBoolean = false;

        if ((dirtyFlags & 0x3L) != 0) {

            // safeUnbox maps null to false, so an unset value passes false to setVisible instead
            // of throwing.
            checkedBoolean = androidx.databinding.ViewDataBinding.safeUnbox(checked);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Runs on bit 0x1 or 0x2, so either a new value or a full invalidation rewrites the
            // visibility.
            app.ui.binding.ViewBindings.setVisible(this.mRootLayout, checkedBoolean);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): checked
        flag 1 (0x2L): null
    flag mapping end*/
}
