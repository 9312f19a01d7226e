/*
 * Binds a search layout to an AdvanceSearchFragment; the layout holds a Lottie animation, an
 * action button, a content layout and an included region-unsupported layout. setViewModel stores
 * the fragment and marks the binding dirty. executeBindings then reads the fragment's
 * cancel-enabled LiveData and observes it as local field 0, so later changes come back through
 * onFieldChange. It pushes the LiveData's value to the included binding and to the content
 * layout's visibility. Invalidation, pending checks, lifecycle owner and execution are each passed
 * on to regionUnsupported, and action-button clicks reach onItemClick, which forwards them to the
 * fragment's onCancelClick.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

import app.binding.click.IndexedClickListener;
import app.search.advance.AdvanceSearchFragment;
import app.ui.binding.ViewBindings;

public class AnimatedSearchBinding extends LottieButtonBinding implements IndexedClickListener.ClickCallback {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Five slots in all; the included layout is found inside the view at slot 0, and its
        // binding is stored at slot 3.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0, new String[]{"include_search_region_unsupported"},
            new int[]{3},
            new int[]{com.solviria.app.R.layout.include_search_region_unsupported});
        sViewsWithIds = new SparseIntArray();
        // The animation view has no binding tag, so it is located by id and placed in slot 4.
        sViewsWithIds.put(com.solviria.app.R.id.animationView, 4);
    }
    private final FrameLayout container;
    private final LinearLayout contentLayout;
    private final ErrorStateBinding regionUnsupported;
    // listeners
    private final android.view.View.OnClickListener callback;

    public AnimatedSearchBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private AnimatedSearchBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves local field 0 for the observed cancel-enabled
        // LiveData.
        super(bindingComponent, root, 1
            , (LottieAnimationView) bindings[4]
            , (MaterialButton) bindings[2]
            );
        this.actionButton.setTag(null);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.regionUnsupported = (ErrorStateBinding) bindings[3];
        // Marks regionUnsupported as contained in this binding, so its rebind requests go through
        // this one.
        setContainedBinding(this.regionUnsupported);
        this.contentLayout = (LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        setRootTag(root);
        // listeners
        callback = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-rebind bit, which also triggers the one-time click-listener
                // setup in executeBindings.
                mDirtyFlags = 0x4L;
        }
        // The included binding is invalidated too, because executeBindingsOn at the end of
        // executeBindings only runs work it already has pending.
        regionUnsupported.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Work pending in the included binding counts as pending here as well.
        if (regionUnsupported.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // LiveData observation needs an owner, so the same owner is handed to the included
        // binding.
        super.setLifecycleOwner(lifecycleOwner);
        regionUnsupported.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only id 5 is accepted; any other id returns false.
        if (5 == variableId) {
            setViewModel((AdvanceSearchFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(AdvanceSearchFragment ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Setting 0x2 makes executeBindings re-read the cancel-enabled LiveData from the new
            // fragment.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLoading((MutableLiveData<Boolean>) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 means the observed value itself changed. Setting 0x1 and returning true asks for a
     * rebind; any other field id is ignored.
     */
    private boolean onChangeLoading(MutableLiveData<Boolean> Loading, int fieldId) {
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
            // Reading and clearing the flags under the lock means changes that arrive during this
            // pass set fresh bits for the next one.
            mDirtyFlags = 0;
        }
        AdvanceSearchFragment viewModel = mViewModel;
        LiveData<Boolean> viewModelCancelEnabled = null;
        Boolean viewModelCancelEnabledValue = null;
        boolean contentVisible = false;

        // 0x1: live data changed, 0x2: view model set, 0x4: full rebind
        if ((dirtyFlags & 0x7L) != 0) {
            if (viewModel != null) {
                viewModelCancelEnabled = viewModel.getCancelEnabled();
            }
            // Runs even when viewModel is null, so the previously observed LiveData is
            // unregistered rather than left observed.
            updateLiveDataRegistration(0, viewModelCancelEnabled);
            if (viewModelCancelEnabled != null) {
                viewModelCancelEnabledValue = viewModelCancelEnabled.getValue();
            }
            // A null value unboxes to false and so yields visible content. For example, a value of
            // true gives contentVisible false, while false or null gives true.
            contentVisible = androidx.databinding.ViewDataBinding.safeUnbox(
                    !androidx.databinding.ViewDataBinding.safeUnbox(viewModelCancelEnabledValue));
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Done only on full rebinds, because the listener instance never changes.
            ViewBindings.setClickListener(this.actionButton, callback);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.regionUnsupported.setChecked(viewModelCancelEnabledValue);
            ViewBindings.setVisible(this.contentLayout, contentVisible);
        }
        // Always runs the included binding's pending bindings after this one's, whatever flags
        // were set.
        androidx.databinding.ViewDataBinding.executeBindingsOn(regionUnsupported);
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int type, android.view.View view) {
        AdvanceSearchFragment viewModel = mViewModel;
        boolean viewModelJavaLangObjectNull = false;

        // The click is dropped when no fragment has been set; the type argument is not consulted.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

            viewModel.onCancelClick();
        }
    }
    // dirty flag
    private long mDirtyFlags = -1L;
}
