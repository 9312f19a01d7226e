/*
 * Binds a search screen whose bound logic lives in an included search-bar layout. The
 * SearchBooksViewModel set here is forwarded to the child SearchBarBinding. Invalidation, pending
 * checks, the lifecycle owner and execution are also passed on to that child. Local flags record
 * child changes (0x1), view-model changes (0x2) and full rebinds (0x4). executeBindings forwards
 * the model when those flags call for it, then runs the child's own pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.page.search.normal.SearchBooksViewModel;

public class SearchBooksBindingImpl extends SearchBooksBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The include table spans all 22 slots. Slot 1, the llSearch layout, contains
        // include_search_bar, and that layout's binding goes to slot 2.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(22);
        sIncludes.setIncludes(1, 
            new String[] {"include_search_bar"},
            new int[] {2},
            new int[] {com.solviria.app.R.layout.include_search_bar});
        // These are ids for views with no binding expression, filling slots 3 to 21.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.btnBackContainer, 3);
        sViewsWithIds.put(com.solviria.app.R.id.ivBack, 4);
        sViewsWithIds.put(com.solviria.app.R.id.searchModeTabs, 5);
        sViewsWithIds.put(com.solviria.app.R.id.tvSearchModePrecise, 6);
        sViewsWithIds.put(com.solviria.app.R.id.searchModeAiTab, 7);
        sViewsWithIds.put(com.solviria.app.R.id.ivSearchModeAi, 8);
        sViewsWithIds.put(com.solviria.app.R.id.tvSearchModeAi, 9);
        sViewsWithIds.put(com.solviria.app.R.id.indicatorSearchModePrecise, 10);
        sViewsWithIds.put(com.solviria.app.R.id.indicatorSearchModeAi, 11);
        sViewsWithIds.put(com.solviria.app.R.id.searchResultTabs, 12);
        sViewsWithIds.put(com.solviria.app.R.id.tvTabAll, 13);
        sViewsWithIds.put(com.solviria.app.R.id.tvTabEbook, 14);
        sViewsWithIds.put(com.solviria.app.R.id.tvTabWeb, 15);
        sViewsWithIds.put(com.solviria.app.R.id.tvTabAi, 16);
        sViewsWithIds.put(com.solviria.app.R.id.indicatorTabAll, 17);
        sViewsWithIds.put(com.solviria.app.R.id.indicatorTabEbook, 18);
        sViewsWithIds.put(com.solviria.app.R.id.indicatorTabWeb, 19);
        sViewsWithIds.put(com.solviria.app.R.id.indicatorTabAi, 20);
        sViewsWithIds.put(com.solviria.app.R.id.fragmentContainerView, 21);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;

    public SearchBooksBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills 22 slots from tags, the include table and these ids. Slot 2 receives
        // the child binding object rather than a view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private SearchBooksBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (FrameLayout) bindings[3]
            , (FragmentContainerView) bindings[21]
            , (SearchBarBinding) bindings[2]
            , (View) bindings[11]
            , (View) bindings[10]
            , (View) bindings[20]
            , (View) bindings[17]
            , (View) bindings[18]
            , (View) bindings[19]
            , (AppCompatImageView) bindings[4]
            , (AppCompatImageView) bindings[8]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[7]
            , (ConstraintLayout) bindings[5]
            , (ConstraintLayout) bindings[12]
            , (AppCompatTextView) bindings[9]
            , (AppCompatTextView) bindings[6]
            , (AppCompatTextView) bindings[16]
            , (AppCompatTextView) bindings[13]
            , (AppCompatTextView) bindings[14]
            , (AppCompatTextView) bindings[15]
            );
        // setContainedBinding links the included binding to this one as its child.
        setContainedBinding(this.searchBar);
        this.llSearch.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        // The child is invalidated too, so a full rebind also refreshes the search bar.
        searchBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the child counts as pending work for this binding.
        if (searchBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 55 is accepted and routed to setViewModel; any other id returns false.
        if (55 == variableId) {
            setViewModel((SearchBooksViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Stores the model and sets 0x2, which makes the next pass hand the model to searchBar.
     */
    public void setViewModel(@Nullable SearchBooksViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(55);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding gets the same owner, so its own observations follow the same
        // lifecycle.
        searchBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the search bar binding. A whole-object change (fieldId 0) sets
                // 0x1 and returns true, so a rebind is scheduled.
                return onChangeSearchBar((SearchBarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSearchBar(SearchBarBinding SearchBar, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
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
        SearchBooksViewModel viewModel = mViewModel;
        // The mask 0x6 means a view-model change or a full rebind. For example, if only 0x1 is
        // set, 0x1 & 0x6 is 0, so the model is not re-sent, but the child's pass below still runs.
        if ((dirtyFlags & 0x6L) != 0) {
            searchBar.setViewModel(viewModel);
        }
        // executeBindingsOn runs the child's pending bindings in this same pass, after the child
        // has received the model.
        executeBindingsOn(searchBar);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): searchBar
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
