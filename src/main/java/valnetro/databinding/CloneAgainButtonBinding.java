/*
 * Binds a layout whose root LinearLayout holds one button, and accepts a ValneTroResultPresenter
 * as its only variable. The public constructor maps views from the root. The private constructor
 * casts and stores them, clears the root's tag, tags the root with this binding and marks
 * everything dirty. setVariable routes BR.presenter to setPresenter, and executeBindings writes
 * nothing to the views and only resets the flags.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;
import feature.valnetro.ValneTroResultPresenter;

public class CloneAgainButtonBinding extends AbstractButtonBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        // Maps the button's id to slot 1 of the bindings array; slot 0 is always the root.
        sViewsWithIds.put(R.id.cloneAgainBtn, 1);
    }

    private final android.widget.LinearLayout mboundView0;

    public CloneAgainButtonBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count 2 sizes the array mapBindings returns and must exceed the highest slot in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private CloneAgainButtonBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.google.android.material.button.MaterialButton) bindings[1]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 0x2 alone, replacing the all-ones start value, so hasPendingBindings
                // stays true until executeBindings clears it.
                mDirtyFlags = 0x2L;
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
        boolean variableSet = true;
        if (BR.presenter == variableId) {
            setPresenter((ValneTroResultPresenter) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setPresenter(ValneTroResultPresenter Presenter) {
        this.mModel = Presenter;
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
