/*
 * Builds the progress dialog binding from an inflated view tree. mapBindings fills a five-slot
 * array, with the LinearLayout root at slot 0 and four id-mapped views at slots 1 to 4. The
 * private constructor casts and forwards slots 1 to 4 to ProgressDialogBinding, then tags the root
 * and requests a first bind. With no variables or observable fields, the dirty-flag methods only
 * track whether that pending bind has run.
 */
package app.reader.databinding;

import android.view.View;

public class ProgressDialogBindingImpl extends ProgressDialogBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Example: sb_progress maps to 4, so that view lands in bindings[4] and becomes
        // progressBar. The array size 5 must stay one more than the highest slot.
        sViewsWithIds.put(com.solviria.app.reader.R.id.dialogCardView, 1);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_title, 2);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_desc, 3);
        sViewsWithIds.put(com.solviria.app.reader.R.id.sb_progress, 4);
    }
    // views
    private final android.widget.LinearLayout mRootLayout;

    public ProgressDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ProgressDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[1]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // Slot 0 is the root, which has no entry in the id map; it is kept privately because the
        // base class has no field for it.
        this.mRootLayout = (android.widget.LinearLayout) bindings[0];
        this.mRootLayout.setTag(null);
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
            if (mDirtyFlags != 0) {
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
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
