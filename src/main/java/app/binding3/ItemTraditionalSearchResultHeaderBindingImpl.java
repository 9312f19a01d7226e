/*
 * Binds a search-result header row to a SearchResultHeaderUiState stored in the base-class field
 * loadingState. The state's text is resolved against the root view's Context into textView, and
 * its loading flag drives loadingView's visibility. Nothing is observed, so updates arrive only
 * through setLoadingStateViewModel, which sets 0x1, or invalidateAll, which sets 0x2. Either bit
 * passes executeBindings' 0x3 mask. A null state writes null text and passes false to setVisible.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.ViewBindings;
import app.search.ui.SearchResultHeaderUiState;

public class ItemTraditionalSearchResultHeaderBindingImpl extends LoadingBaseBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final LinearLayout root;
    // variables
    private long mDirtyFlags = -1L;

    public ItemTraditionalSearchResultHeaderBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Requests 3 slots: the root, the text view and the loading view. All are found by tag.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemTraditionalSearchResultHeaderBindingImpl(DataBindingComponent bindingComponent, View root0, Object[] bindings) {
        // A local field count of 0 means no observables. textView and loadingView are base-class
        // fields.
        super(bindingComponent, root0, 0, (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (com.solviria.app.core.uicommon.widget.LoadingView) bindings[2]
            );
        this.textView.setTag(null);
        this.loadingView.setTag(null);
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root0);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 0x2 alone passes the 0x3 mask, so the first pass writes both views.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 60 is the loading-state variable id. Other ids return false.
        if (60 == variableId) {
            setLoadingStateViewModel((SearchResultHeaderUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setLoadingStateViewModel(@Nullable SearchResultHeaderUiState LoadingStateViewModel) {
        // The state is stored in the base field before the flag is raised, so the scheduled pass
        // reads it.
        this.loadingState = LoadingStateViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(60);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables exist, so field changes are ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The flags are copied and cleared under the lock, so a concurrent setter's bit
            // triggers another pass.
            mDirtyFlags = 0;
        }
        app.image.source.TextSpec loadingStateViewModelGetMessage = null;
        boolean loadingStateViewModelIsLoading = false;
        SearchResultHeaderUiState loadingStateViewModel = loadingState;
        java.lang.CharSequence loadingStateViewModelGetMessageResolveLoadingViewGetRootGetContext = null;

        // 3 equals 0x1 | 0x2, so either a new state or a full invalidation re-reads both values.
        long dirtyFlagsAndInvalidateAnyloadingStateViewModel = dirtyFlags & (3);
        if (dirtyFlagsAndInvalidateAnyloadingStateViewModel != 0) {



                // getText supplies the message and getShowLoading the spinner visibility. A null
                // state leaves them null and false.
                if (loadingStateViewModel != null) {
                    // read loadingStateViewModel.getMessage()
                    loadingStateViewModelGetMessage = loadingStateViewModel.getText();
                    // read loadingStateViewModel.isLoading()
                    loadingStateViewModelIsLoading = loadingStateViewModel.getShowLoading();
                }


                // The TextSpec becomes a CharSequence through the root view's Context. A null spec
                // leaves the text null.
                if (loadingStateViewModelGetMessage != null) {
                    // read loadingStateViewModel.getMessage().resolve(getRoot().getContext())
                    loadingStateViewModelGetMessageResolveLoadingViewGetRootGetContext = loadingStateViewModelGetMessage.resolve(getRoot().getContext());
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Text and visibility are always written together, so they cannot drift apart between
            // passes.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, loadingStateViewModelGetMessageResolveLoadingViewGetRootGetContext);
            ViewBindings.setVisible(this.loadingView, loadingStateViewModelIsLoading);
        }
    }
    /* flag mapping
        flag 0 (0x1L): loadingStateViewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
