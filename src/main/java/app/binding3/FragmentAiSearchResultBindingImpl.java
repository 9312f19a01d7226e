/*
 * Binds the AI search result screen: a root frame, an inner constraint layout, a result list and
 * three included layouts, all driven by one AISearchResultViewModel. setViewModel and LiveData
 * changes set bits in dirtyFlags and request a rebind. executeBindings then reads the model's
 * layoutVisibleLive value to show or hide the list and forwards the model to each included
 * binding. Invalidation, pending checks and the lifecycle owner are passed on to the three
 * included bindings so they rebind and observe together with this one.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import rj.AISearchResultLayoutVisible;
import app.ui.binding.ViewBindings;

import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

public class FragmentAiSearchResultBindingImpl extends FragmentAiSearchResultBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Root FrameLayout taken from slot 0 and held only by this class.
     */
    private final FrameLayout container;
    /**
     * Bits 0x1, 0x2 and 0x4 mark changes reported by the three included bindings, 0x8 the
     * layoutVisibleLive LiveData, 0x10 a new view model and 0x20 invalidateAll. Starts with all
     * bits set, so a bind is pending from construction.
     */
    private long dirtyFlags = -1L;

    public FragmentAiSearchResultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: 0 is the root frame, 1 the constraint layout, 2 the result list, and 3 to 5
        // the included layouts registered in sIncludes.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FragmentAiSearchResultBindingImpl(androidx.databinding.DataBindingComponent component, View root, Object[] bindings) {
        // The 4 is the number of observable local fields, matching cases 0 to 3 in onFieldChange.
        super(component, root, 4, (RecyclerView) bindings[2], (IncludeAiSearchErrorBinding) bindings[3], (AiSearchResultEmptyBinding) bindings[4], (AiSearchResultBinding) bindings[5], (ConstraintLayout) bindings[1]);
        resultList.setTag(null);
        // Ties each included binding to this one, so its rebinding runs as part of this binding's
        // passes.
        setContainedBinding(filterBinding);
        setContainedBinding(footerBinding);
        setContainedBinding(emptyBinding);
        container = (FrameLayout) bindings[0];
        container.setTag(null);
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x20 alone is enough, because it falls inside both masks tested in executeBindings
            // (0x38 and 0x30). The next pass therefore rereads the LiveData and pushes the model
            // to all includes.
            dirtyFlags = 32;
        }
        filterBinding.invalidateAll();
        footerBinding.invalidateAll();
        emptyBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in any included binding counts as pending here, even when this binding's
        // own flags are 0.
        if (filterBinding.hasPendingBindings()) {
            return true;
        }
        if (footerBinding.hasPendingBindings()) {
            return true;
        }
        if (emptyBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed on so the included bindings observe their own LiveData with the same owner.
        filterBinding.setLifecycleOwner(lifecycleOwner);
        footerBinding.setLifecycleOwner(lifecycleOwner);
        emptyBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
    // Only id 61 is accepted; setViewModel announces the same id through notifyPropertyChanged.
    if (61 == variableId) {
            setViewModel((AISearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(AISearchResultViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Sets 0x10. For example, with flags at 0, the next pass sees 0x10, which hits 0x38
            // (recompute list visibility) and 0x30 (forward the model to the includes).
            dirtyFlags |= 16;
        }
        notifyPropertyChanged(61);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index the field was registered under; 3 is the LiveData registered
        // by updateLiveDataRegistration(3, ...) in executeBindings.
        switch (localFieldId) {
            case 0: {
                return onChangeLoadingState((AiSearchResultEmptyBinding) object, fieldId);
            }
            case 1: {
                return onChangeErrorState((IncludeAiSearchErrorBinding) object, fieldId);
            }
            case 2: {
                return onChangeResultState((AiSearchResultBinding) object, fieldId);
            }
            case 3: {
                return onChangeDataState((LiveData<AISearchResultLayoutVisible>) object, fieldId);
            }
        }
        return false;
    }

    private boolean onChangeLoadingState(AiSearchResultEmptyBinding onChangeLoadingState, int fieldId) {
        // Only field id 0 marks the binding dirty and returns true; any other field id is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeErrorState(IncludeAiSearchErrorBinding onChangeErrorState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeResultState(AiSearchResultBinding onChangeResultState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDataState(LiveData<AISearchResultLayoutVisible> onChangeDataState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock, so a change arriving during this pass sets
        // fresh bits and triggers a later pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean showResultLayoutViewModel3 = false;
        AISearchResultViewModel viewModel = mViewModel;
        LiveData<AISearchResultLayoutVisible> dataViewModel = null;
        AISearchResultLayoutVisible showResultLayoutViewModel = null;


        // 0x38 covers the LiveData (0x8), a new view model (0x10) and invalidateAll (0x20); any of
        // them means visibility must be recomputed.
        if ((dirtyFlags & 0x38L) != 0) {



                if (viewModel != null) {
                    // read viewModel.layoutVisibleLive
                    dataViewModel = viewModel.getLayoutVisibleLive();
                }
                // Registering with null when there is no view model drops any earlier observation,
                // so an old model's LiveData no longer marks this binding dirty.
                updateLiveDataRegistration(3, dataViewModel);


                if (dataViewModel != null) {
                    // read viewModel.layoutVisibleLive.getValue()
                    showResultLayoutViewModel = dataViewModel.getValue();
                }


                // A null model, LiveData or value leaves showResultLayoutViewModel3 false, so
                // false is passed to setVisible.
                if (showResultLayoutViewModel != null) {
                    // read viewModel.layoutVisibleLive.getValue().showResultLayout
                    showResultLayoutViewModel3 = showResultLayoutViewModel.getShowResultLayout();
                }
        }
        if ((dirtyFlags & 0x38L) != 0) {

            ViewBindings.setVisible(this.resultList, showResultLayoutViewModel3);
        }
        // 0x30 leaves out 0x8, so a LiveData change alone (flags 0x8) only updates list visibility
        // and does not push the model to the includes again.
        if ((dirtyFlags & 0x30L) != 0) {
            filterBinding.setViewModel(viewModel);
            footerBinding.setViewModel(viewModel);
            emptyBinding.setViewModel(viewModel);
        }
        // Runs each included binding's pending work now, within the same pass as this one.
        androidx.databinding.ViewDataBinding.executeBindingsOn(filterBinding);
        androidx.databinding.ViewDataBinding.executeBindingsOn(footerBinding);
        androidx.databinding.ViewDataBinding.executeBindingsOn(emptyBinding);
    }

    static {
        // Includes under slot 0 (the root) put the error and empty layouts at slots 3 and 4, and
        // includes under slot 1 put the search-process layout at slot 5. No views are found by id,
        // so sViewsWithIds is null.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(0, new String[] {"include_ai_search_error", "include_ai_search_result_empty"}, new int[] {3, 4}, new int[] {com.solviria.app.R.layout.include_ai_search_error, com.solviria.app.R.layout.include_ai_search_result_empty});
        sIncludes.setIncludes(1, new String[] {"include_ai_search_result_search_process"}, new int[] {5}, new int[] {com.solviria.app.R.layout.include_ai_search_result_search_process});
        sViewsWithIds = null;
    }

}
