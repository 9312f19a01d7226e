/*
 * Wraps a MaterialCardView inside a LinearLayout root and sends taps on the card to
 * HomeViewModel.onClickAllCategory. setHomeViewModel stores the model in the base-class field
 * viewModel. executeBindings never reads it; its only work is attaching the click listener when
 * flag 0x2 is set by invalidateAll. The tap handler reads viewModel when the tap happens, so a
 * model set after the first bind is still used.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.HomeViewModel;

public class HomeCardBinding extends HomeViewModelBaseBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final LinearLayout root;
    @NonNull
    private final MaterialCardView cardView;
    private long mDirtyFlags = -1L;
    @Nullable
    private final View.OnClickListener callback;

    public HomeCardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Requests 2 slots, for the root and the card. Both are found by tag, since no id map is
        // given.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private HomeCardBinding(DataBindingComponent bindingComponent, View root0, Object[] bindings) {
        // A local field count of 0 means no observables.
        super(bindingComponent, root0, 0);
        this.root = (android.widget.LinearLayout) bindings[0];
        this.root.setTag(null);
        this.cardView = (com.google.android.material.card.MaterialCardView) bindings[1];
        this.cardView.setTag(null);
        setRootTag(root0);
        // listeners
        callback = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 0x2 is the only bit executeBindings tests.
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
        // 32 is the home view model variable id. Other ids return false.
        if (32 == variableId) {
            setHomeViewModel((HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHomeViewModel(@Nullable HomeViewModel HomeViewModel) {
        this.viewModel = HomeViewModel;
        synchronized(this) {
            // Flag 0x1 schedules a pass, but executeBindings tests only 0x2, so a new model
            // changes no view. onItemClick picks the model up at tap time.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // Only a full invalidation, set by the constructor through invalidateAll, attaches the
        // listener.
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.cardView, callback);
        }
    }
    // callback impls

    @Override
    public final void onItemClick(int sourceArg,android.view.View callbackArg_0) {
    // viewModel is read once into a local. A tap before any model is set does nothing.
    final com.solviria.app.page.home.HomeViewModel homeViewModel = viewModel;


    if (homeViewModel != null) {


        homeViewModel.onClickAllCategory();
    }

}
    /* flag mapping
        flag 0 (0x1L): HomeViewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
