/*
 * Binds a layout that holds only a FragmentContainerView and has no variables or observed fields,
 * so its rebind pass writes nothing to views. Construction maps one view slot, clears that view's
 * tag, marks everything dirty and schedules a rebind; executeBindings then only clears the dirty
 * flag.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public class ActivityBookDetailBindingImpl extends FragmentContainerBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to the single
     * full-rebind bit 0x1.
     */
    private long mDirtyFlags = -1L;

    public ActivityBookDetailBindingImpl(
        DataBindingComponent bindingComponent,
        View root
    ) {
        // One slot is enough: mapBindings puts the root view at index 0, which becomes the
        // fragment container.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private ActivityBookDetailBindingImpl(
        DataBindingComponent bindingComponent,
        View root,
        Object[] bindings
    ) {
        super(bindingComponent, root, 0, (FragmentContainerView) bindings[0]);
        this.fragmentContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }
    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
