/*
 * Binds a search-result screen whose root holds two included child layouts and a fragment
 * container, and forwards the search-result view model to both children. Setting the view model or
 * invalidating marks this binding dirty. executeBindings then pushes the model into the children
 * and runs their own pending bindings. Invalidation, pending checks and the lifecycle owner are
 * passed on to both children, so the three bindings behave as one unit.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel;

public class FragmentTraditionalSearchResultBindingImpl extends SearchResultBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Four slots: slot 0 is the root, which includes the two named layouts whose bindings fill
        // slots 1 and 2, and slot 3 is the fragment container found by its id.
        sIncludes = new IncludedLayouts(4);
        sIncludes.setIncludes(0
            , new String[] {"include_traditional_search_no_result", "include_traditional_search_error"}
            , new int[] {1, 2}
            , new int[] {com.solviria.app.R.layout.include_traditional_search_no_result
                , com.solviria.app.R.layout.include_traditional_search_error});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.resultTabFragmentContainer, 3);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    public FragmentTraditionalSearchResultBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentTraditionalSearchResultBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (TraditionalSearchResultBinding) bindings[2]
            , (SearchResultTabBinding) bindings[1]
            , (FragmentContainerView) bindings[3]
            );
        // Registers both children as contained, so their rebind requests go through this binding
        // instead of scheduling passes of their own.
        setContainedBinding(this.tabContent);
        setContainedBinding(this.tabBar);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x8 stands for a full invalidate; 0x4 is a new view model, and 0x1 and 0x2 are
            // changes reported for local fields 0 and 1.
            mDirtyFlags = 0x8L;
        }
        tabBar.invalidateAll();
        tabContent.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (tabBar.hasPendingBindings()) {
            return true;
        }
        if (tabContent.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (61 == variableId) {
            setViewModel((TraditionalSearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable TraditionalSearchResultViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(61);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Children get the same owner, so any LiveData they observe follows this screen's
        // lifecycle.
        tabBar.setLifecycleOwner(lifecycleOwner);
        tabContent.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the child passed as TraditionalSearchResultBinding and local field 1
        // the one passed as SearchResultTabBinding. Only fieldId 0 from either marks this binding
        // dirty; any other id returns false and is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeNoResultLayout((TraditionalSearchResultBinding) object, fieldId);
            case 1 :
                return onChangeErrorLayout((SearchResultTabBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeNoResultLayout(TraditionalSearchResultBinding NoResultLayout, int fieldId) {
        switch (fieldId) {
            case 0: {
                    synchronized (this) {
                            mDirtyFlags |= 0x1L;
                    }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeErrorLayout(SearchResultTabBinding ErrorLayout, int fieldId) {
        switch (fieldId) {
            case 0: {
                    synchronized (this) {
                            mDirtyFlags |= 0x2L;
                    }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        TraditionalSearchResultViewModel viewModel = this.viewModel;
        // Mask 0xc covers the view-model and invalidate bits, so a change reported by a child
        // alone (0x1 or 0x2) does not push the model again; for example, flags 0x1 skip this block
        // but still run the children below.
        if ((dirtyFlags & 0xcL) != 0) {
            this.tabContent.setViewModel(viewModel);
            this.tabBar.setViewModel(viewModel);
        }
        // These run after the model is pushed, so each child binds against the current model in
        // the same pass.
        executeBindingsOn(tabBar);
        executeBindingsOn(tabContent);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
