/*
 * Binds a layout whose only mapped view is a FragmentContainerView and which has no variables or
 * observed fields. The public constructor maps one slot from the root, and the private constructor
 * passes slot 0 to the base class, clears its tag and marks the binding dirty. executeBindings
 * then only clears the flag, so a rebind never changes a view.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public class FragmentHostBinding extends FragmentHostBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts with all bits set so the binding reports pending work before its first pass.
     */
    private long mDirtyFlags = -1L;

    public FragmentHostBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // One slot, so bindings[0] in the private constructor is the container view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial -1, counts as pending until executeBindings
            // zeroes the flag.
            if (mDirtyFlags != 0L) return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // batch finished
    }

    private FragmentHostBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (FragmentContainerView) bindings[0]
        );
        // mapBindings uses the view tag to find the view, so clearing it afterwards frees the tag
        // for other uses.
        this.fragmentContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

}
