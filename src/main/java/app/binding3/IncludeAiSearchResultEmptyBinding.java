/*
 * Shows or hides one LinearLayout according to the view model's layout visibility LiveData.
 * setViewModel and onFieldChange set dirty bits and request a rebind. executeBindings then reads
 * those bits, re-registers the observer on the current LiveData in local field 0 and applies the
 * visibility. A later change of that LiveData comes back through onFieldChange and triggers the
 * next pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import app.ui.binding.ViewBindings;
import rj.AISearchResultLayoutVisible;

import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

/**
 * Binding of include_ai_search_result_empty: the root shows only while the view model's layout
 * flags ask for the empty-result layout.
 */
public class IncludeAiSearchResultEmptyBinding extends AiSearchResultEmptyBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // bit 1: layout flags LiveData, bit 2: view model, bit 4: invalidate all
    private long mDirtyFlags = -1L;

    public IncludeAiSearchResultEmptyBinding(DataBindingComponent bindingComponent, View root) {
        // The bindings array has one slot, the root LinearLayout at index 0. There are no includes
        // and no extra ids, so both tables are null.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private IncludeAiSearchResultEmptyBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field, observer slot 0, is used for the layout flags LiveData.
        super(bindingComponent, root, 1, (LinearLayout) bindings[0]);
        this.linearLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This replaces the flags rather than ORing them, so the starting -1 is cleared to
            // only bit 4, which still lies in the 0x7 mask checked when binding.
            mDirtyFlags = 0x4L;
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
        // 61 is the viewModel variable, as in the other AI search result bindings.
        if (61 == variableId) {
            setViewModel((AISearchResultViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable AISearchResultViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(61);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only a whole-value change (fieldId 0) of slot 0 marks the flags dirty. Anything else
        // reports no change.
        if (localFieldId == 0 && fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // The flags are copied and cleared under the lock, so changes that arrive during this
            // pass set fresh bits for the next one.
            mDirtyFlags = 0;
        }
        AISearchResultViewModel viewModel = this.viewModel;
        LiveData<AISearchResultLayoutVisible> status = null;
        AISearchResultLayoutVisible statusValue = null;
        boolean showEmpty = false;
        if ((dirtyFlags & 0x7L) != 0) {
            if (viewModel != null) {
                status = viewModel.getLayoutVisibleLive();
            }
            // Registering null releases any observer left from a previous view model.
            updateLiveDataRegistration(0, status);
            if (status != null) {
                statusValue = status.getValue();
            }
            // A null model, LiveData or value keeps the empty layout hidden.
            if (statusValue != null) {
                showEmpty = statusValue.getShowResultEmptyLayout();
            }
            ViewBindings.setVisible(this.linearLayout, showEmpty);
        }
    }
}
