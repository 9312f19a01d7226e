/*
 * Concrete binding for this dialog layout. mapBindings walks the inflated tree into an eight-slot
 * array, with the MaxHeightLayout root at slot 0 and seven id-mapped views at slots 1 to 7. The
 * private constructor casts them into SensitiveBooksBinding's fields. It then clears the root's
 * tag, registers the binding on the root and marks it dirty. Without variables or observed fields,
 * each bind only resets the dirty flag.
 */
package app.reader.databinding;

import android.view.View;

public class SensitiveBooksBindingImpl extends SensitiveBooksBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Example: btn_cancel maps to 6, so bindings[6] is cast to MaterialButton and passed
        // first, as btnCancel. The array size 8 passed below is the root slot plus these seven.
        sViewsWithIds.put(com.solviria.app.reader.R.id.content_root, 1);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_title, 2);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_desc, 3);
        sViewsWithIds.put(com.solviria.app.reader.R.id.rv_sensitive_books, 4);
        sViewsWithIds.put(com.solviria.app.reader.R.id.llButtons, 5);
        sViewsWithIds.put(com.solviria.app.reader.R.id.btn_cancel, 6);
        sViewsWithIds.put(com.solviria.app.reader.R.id.btn_share, 7);
    }

    public SensitiveBooksBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private SensitiveBooksBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[5]
            , (com.solviria.app.core.uicommon.widget.MaxHeightLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // This reaches the root through the field, so it relies on the super constructor having
        // already stored bindings[0] as maxHeightLayout.
        this.maxHeightLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag. Setting it makes hasPendingBindings true until
                // executeBindings clears it.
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
