/*
 * Binds a layout whose MaterialCardView root holds one ActionEditText. The public constructor has
 * mapBindings fill a two-slot array, and the private one casts the slots and registers the binding
 * on the root. The layout has no variables, so the only state this class changes is mDirtyFlags,
 * guarded by the instance's lock: invalidateAll sets it, executeBindings clears it and
 * hasPendingBindings reads it.
 */
package app.binding4;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.R;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

public class ActionEditTextBindingImpl extends ActionEditTextBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Maps R.id.editText to slot 1; with the root in slot 0 this gives the size 2 passed to
        // mapBindings.
        sViewsWithIds.put(R.id.editText, 1);
    }
    private final MaterialCardView mboundView0;

    public ActionEditTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ActionEditTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ActionEditText) bindings[1]
            );
        this.mboundView0 = (MaterialCardView) bindings[0];
        // Drops the root's plain tag once mapping is done; setRootTag next stores this binding on
        // the root.
        this.mboundView0.setTag(null);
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
        // Accepts any id without storing anything, since this binding holds no variables.
        return true;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears the pending flag; hasPendingBindings() returns false until invalidateAll() is called again.
            mDirtyFlags = 0;
        }
    }
    // non-zero while a rebind is pending
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
