/*
 * Wires a search prompt, a container with a TextSwitcher, to a HomeViewModel. No data is bound to
 * views. A single IndexedClickListener on the container is attached during the full bind marked by
 * bit 0x2, and each click looks up the current search bar state and runs its click action.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;

import app.ui.binding.ViewBindings;
import app.binding.click.IndexedClickListener;
import app.ui.state.HomeSearchBarUiState;

public class SearchPromptBinding extends HomeSwitcherBinding implements IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts INCLUDE_NONE = null;
    private static final SparseIntArray VIEW_ID_MAP;

    static {
        // Only the switcher is located by id, at slot 2; slots 0 and 1 are the tagged root and
        // prompt container.
        VIEW_ID_MAP = new SparseIntArray();
        VIEW_ID_MAP.put(R.id.searchPromptTextSwitcher, 2);
    }
    private final FrameLayout mRootLayout;
    private final LinearLayout mPromptContainer;
    // listeners
    private final android.view.View.OnClickListener mCallback1;

    public SearchPromptBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, INCLUDE_NONE, VIEW_ID_MAP));
    }

    /**
     * No observable fields are registered, so this always reports no change.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    private long mDirtyFlags = -1;

    private SearchPromptBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextSwitcher) bindings[2]
            );
        this.mRootLayout = (FrameLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.mPromptContainer = (LinearLayout) bindings[1];
        this.mPromptContainer.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, Object variableValue) {
        // Only id 32 is accepted and cast to HomeViewModel; other ids return false.
        boolean variableSet = true;
        if (32 == variableId) {
            setViewModel((HomeViewModel) variableValue);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
        // The index is not checked because only one listener exists. The action is read at click
        // time from the current value of getSearchHint, so it follows the latest state without
        // rebinding. A null model, LiveData, value or action at any step makes the click do
        // nothing.
        HomeViewModel viewModel = mViewModel;
        if (viewModel != null) {
            LiveData<HomeSearchBarUiState> bottomBarState = viewModel.getSearchHint();
            if (bottomBarState != null) {
                HomeSearchBarUiState state = bottomBarState.getValue();
                if (state != null) {
                    kotlin.jvm.functions.Function0<kotlin.Unit> clickSearchBarEvent = state.getClickSearchBarAction();
                    if (clickSearchBarEvent != null) {
                        clickSearchBarEvent.invoke();
                    }
                }
            }
        }
    }

    @Override
    public void setViewModel(HomeViewModel ViewModel) {
        // Bit 0x1 has no branch in executeBindings, so replacing the model changes no view; the
        // click handler reads mViewModel when it fires.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared in one locked step, so a later invalidateAll sets 0x2 again
        // and the listener is reattached.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // the listener is only attached on the initial bind
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.mPromptContainer, mCallback1);
        }
    }
}
