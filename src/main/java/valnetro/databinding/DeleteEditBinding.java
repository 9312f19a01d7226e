/*
 * Binds a layout with an edit row, a divider and a delete row under a root LinearLayout, and
 * declares no variables. Construction maps three ids into slots 1 to 3, hands them to the base,
 * clears the root's tag and tags the root with this binding. Dirty tracking only records whether
 * the first binding pass has run.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.R;

public class DeleteEditBinding extends AbstractLinearBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.editLayout, 1);
        sViewsWithIds.put(R.id.belowEditDivider, 2);
        sViewsWithIds.put(R.id.deleteLayout, 3);
    }

    private final android.widget.LinearLayout mboundView0;

    public DeleteEditBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private DeleteEditBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base order is view, leftLayout, rightLayout. So view is the divider (slot 2),
        // leftLayout is the delete row (slot 3) and rightLayout is the edit row (slot 1).
        super(bindingComponent, root, 0
                , (android.view.View) bindings[2]
                , (android.widget.LinearLayout) bindings[3]
                , (android.widget.LinearLayout) bindings[1]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x1 is used, since there is no variable to track separately.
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
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any id and stores nothing.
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
