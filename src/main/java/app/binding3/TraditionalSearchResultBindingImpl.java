/*
 * Drives a search result layout from one Boolean LiveData on the view model. Its value goes to the
 * included binding's setChecked, and its negation, with null read as false, goes to
 * ViewBindings.setVisible for contentLayout. The included binding is invalidated, given the
 * lifecycle owner, checked for pending work and executed along with this one. Any of the three
 * dirty bits reruns the whole read in executeBindings: 0x1 for a LiveData change, 0x2 for a new
 * view model and 0x4 for a full rebind.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.R;

import app.ui.binding.ViewBindings;

public class TraditionalSearchResultBindingImpl extends TraditionalSearchResultBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized 4 like the bindings array. The include under slot 0 puts its binding in slot 2.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, 
            new String[] {"include_search_region_unsupported"},
            new int[] {2},
            new int[] {R.layout.include_search_region_unsupported});
        // Only slot 3 is found by view id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.retryBtn, 3);
    }
    // views
    private final app.binding3.ToggleBinding regionUnsupportedInclude;
    /**
     * Slot 1, shown or hidden from the negated emptyLoading value.
     */
    private final android.widget.LinearLayout contentLayout;

    /**
     * mapBindings returns 4 entries, slots 0 to 3.
     */
    public TraditionalSearchResultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private TraditionalSearchResultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The single local field is slot 0, the emptyLoading LiveData handled in onFieldChange.
        super(bindingComponent, root, 1
            , (android.widget.FrameLayout) bindings[0]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            );
        this.frame.setTag(null);
        // The cast requires the include's binding to be a ToggleBinding. setContainedBinding then
        // routes its rebind requests through this binding.
        this.regionUnsupportedInclude = (app.binding3.ToggleBinding) bindings[2];
        setContainedBinding(this.regionUnsupportedInclude);
        this.contentLayout = (android.widget.LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        setRootTag(root);
        // Runs after the include is captured, because invalidateAll calls into it.
        invalidateAll();
    }

    /**
     * Also invalidates the include, so both are refreshed on the next pass.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        regionUnsupportedInclude.invalidateAll();
        requestRebind();
    }

    /**
     * Pending work in the include counts as pending here too.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (regionUnsupportedInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeRetryState((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    /**
     * Sets 0x1 for fieldId 0 only. That bit is inside the 0x7 mask, so the next pass rereads
     * emptyLoading.
     */
    private boolean onChangeRetryState(androidx.lifecycle.MutableLiveData<java.lang.Boolean> RetryState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards the owner so LiveData inside the include is observed with the same lifecycle.
     */
    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        regionUnsupportedInclude.setLifecycleOwner(lifecycleOwner);
    }
    /**
     * Takes only variable id 61; other ids return false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (61 == variableId) {
            setViewModel((com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(61);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // The bits are taken and cleared under the lock, so a change arriving mid-pass schedules
        // another pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean viewModelEmptyLoading = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelEmptyLoading1 = null;
        boolean androidDatabindingExpressionViewModelEmptyLoadingGetValueAndroidDataBindingExpressionViewModelEmptyLoadingGetValue = false;
        com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel viewModel = this.viewModel;

        // 0x7 covers all three bits, so any pass with a bit set reads the LiveData again and
        // re-registers slot 0. For example, a new view model (0x2) moves the observer from the old
        // LiveData to the new one.
        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.emptyLoading
                    viewModelEmptyLoading1 = viewModel.getEmptyLoading();
                }



                // Null when there is no view model, which drops the slot 0 observer.
                updateLiveDataRegistration(0, viewModelEmptyLoading1);


                // read viewModel.emptyLoading.getValue()
                if (viewModelEmptyLoading1 != null) {
                    // Stays null when the LiveData holds no value yet.
                    viewModelEmptyLoading = viewModelEmptyLoading1.getValue();
                }

            // the content is visible while emptyLoading is not set
            androidDatabindingExpressionViewModelEmptyLoadingGetValueAndroidDataBindingExpressionViewModelEmptyLoadingGetValue = androidx.databinding.ViewDataBinding.safeUnbox(!androidx.databinding.ViewDataBinding.safeUnbox(viewModelEmptyLoading));
            }
        // Example: emptyLoading true gives setChecked(true) and setVisible(contentLayout, false),
        // while null gives setChecked(null) and setVisible(contentLayout, true).
        if ((dirtyFlags & 0x7L) != 0) {

            this.regionUnsupportedInclude.setChecked(viewModelEmptyLoading);
            ViewBindings.setVisible(this.contentLayout, androidDatabindingExpressionViewModelEmptyLoadingGetValueAndroidDataBindingExpressionViewModelEmptyLoadingGetValue);
        }
        // Runs after setChecked, so the include's pass applies the value just given to it.
        androidx.databinding.ViewDataBinding.executeBindingsOn(regionUnsupportedInclude);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
