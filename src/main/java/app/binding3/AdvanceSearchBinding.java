/*
 * Binds a layout whose only mapped view is a FragmentContainerView to an AdvanceSearchViewModel.
 * The bindings array from mapBindings supplies the container. The constructor clears the
 * container's tag and schedules a first rebind. setVariable routes its single accepted variable id
 * to setViewModel. executeBindings only clears the dirty flags, so no view is updated from the
 * view model.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

public class AdvanceSearchBinding extends AdvanceSearchBindingBase  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    public AdvanceSearchBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a one-element array from root; with no includes and no id table, slot
        // 0 is the tagged container view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private AdvanceSearchBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.fragment.app.FragmentContainerView) bindings[0]
            );
        // Clears the binding tag that mapBindings used to locate the container.
        this.searchContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 marks a full rebind; it replaces any earlier bits rather than OR-ing into
                // them.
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
        // Only id 6 is accepted; any other id returns false, so the caller knows the variable was
        // not set here.
        if (6 == variableId) {
            setViewModel((com.solviria.app.page.search.advance.AdvanceSearchViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.solviria.app.page.search.advance.AdvanceSearchViewModel ViewModel) {
        // Only stores the model; no dirty bit is set and no rebind is requested.
        this.mViewModel = ViewModel;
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
    private long mDirtyFlags = -1L;
}
