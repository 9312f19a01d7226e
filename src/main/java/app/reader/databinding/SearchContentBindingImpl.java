/*
 * Concrete search content binding. mapBindings fills a three-slot array from the inflated tree:
 * the ConstraintLayout root in slot 0, and the card and result text in slots 1 and 2, which go to
 * SearchContentBinding. The root is kept in a private field, its tag is cleared, the binding is
 * attached to it and a first bind is requested. With nothing bound, that bind just resets the
 * dirty flag.
 */
package app.reader.databinding;

import android.view.View;

public class SearchContentBindingImpl extends SearchContentBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slots start at 1 because mapBindings keeps slot 0 for the root. The array size 3 passed
        // below must exceed the highest slot, 2.
        sViewsWithIds.put(com.solviria.app.reader.R.id.searchContentCardView, 1);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tvResult, 2);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mRootLayout;

    public SearchContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private SearchContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.mRootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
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
        // Returns true for any id and keeps nothing, as the layout has no variables.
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
