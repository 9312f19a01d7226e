/*
 * Maps two views of the inflated layout into final fields and keeps the view model together with a
 * set of dirty bits. Because executeBindings only clears those bits, setting a model or
 * invalidating schedules a pass that changes no view. The constructor maps the views, tags the
 * root and then invalidates, so the binding starts with one pending pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import app.viewmodel.MyLibraryInGroupViewModel;
import com.solviria.app.R;

/**
 * Binding of activity_my_library_in_group: the container that hosts the library list of one
 * group, and the activity's view model.
 */
public class ActivityMyLibraryInGroupBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The container has no binding tag, so mapBindings finds it by this id and stores it at
        // index 1; index 0 is the tagged root.
        sViewsWithIds.put(R.id.fragmentContainerView, 1);
    }

    public final FrameLayout rootLayout;
    public final FragmentContainerView fragmentContainerView;

    @Nullable
    protected MyLibraryInGroupViewModel mViewModel;

    /**
     * All bits stay set until the constructor's invalidateAll replaces them with 0x2.
     */
    private long mDirtyFlags = -1L;

    public ActivityMyLibraryInGroupBinding(@Nullable DataBindingComponent bindingComponent, View root) {
        // The array size of 2 covers the root at index 0 and the container at index 1, matching
        // the casts below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ActivityMyLibraryInGroupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no LiveData or observable is watched, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0);
        this.rootLayout = (FrameLayout) bindings[0];
        this.fragmentContainerView = (FragmentContainerView) bindings[1];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x2 marks a full rebind and bit 0x1 a new view model; hasPendingBindings reports
            // true while either is set.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 39 is the variable id the activity binds its view model under.
        if (39 == variableId) {
            setViewModel((MyLibraryInGroupViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable MyLibraryInGroupViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Uses the same id that setVariable accepts, so listeners of that property see the change.
        notifyPropertyChanged(39);
        super.requestRebind();
    }

    @Nullable
    public MyLibraryInGroupViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
