/*
 * Binds an AI search error panel to AISearchResultViewModel by observing two LiveData values: one
 * for loading and one for layout visibility. From them it shows or hides the outer container and
 * an inner row, and passes the loading value to an included ToggleBinding. A button calls back
 * into the model through onItemClick. The included binding shares this binding's invalidation,
 * pending check, lifecycle owner and binding pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;
import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

import app.binding.click.IndexedClickListener;
import rj.AISearchResultLayoutVisible;
import app.ui.binding.ViewBindings;

public class IncludeAiSearchErrorBindingImpl extends IncludeAiSearchErrorBinding implements IndexedClickListener.ClickCallback {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdMap;

    static {
        // Sized 4 to match the bindings count, so the include can take slot 3.
        includedLayouts = new IncludedLayouts(4);
        // The include sits under slot 0's tree; its binding fills slot 3 and is cast to
        // ToggleBinding below.
        includedLayouts.setIncludes(0, new String[]{"include_search_region_unsupported"},
                new int[]{3}, new int[]{R.layout.include_search_region_unsupported});
        viewIdMap = null;
    }

    private final LinearLayout container3;

    private final View.OnClickListener clickCallback;

    private final ToggleBinding unsupportedRegion;

    private final MaterialButton actionButton;

    public IncludeAiSearchErrorBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includedLayouts,
                viewIdMap));
    }

    private IncludeAiSearchErrorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 2 provides the two LiveData registration slots, 0 and 1, that
        // executeBindings registers and onFieldChange switches on.
        super(bindingComponent, root, 2, (FrameLayout) bindings[0]
            );
        this.container.setTag(null);
        this.unsupportedRegion = (ToggleBinding) bindings[3];
        // Registers the include as a child of this binding.
        this.setContainedBinding(this.unsupportedRegion);
        this.container3 = (LinearLayout) bindings[1];
        this.container3.setTag(null);
        this.actionButton = (MaterialButton) bindings[2];
        this.actionButton.setTag(null);
        setRootTag(root);
        clickCallback = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x8 alone reaches every branch, since the masks 0xd, 0xe and 0x8 all contain it.
            mDirtyFlags = 0x8L;
        }
        // Invalidates the include too, so it also rebinds fully.
        unsupportedRegion.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending if either this binding or the include still has work.
        if (unsupportedRegion.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 61 is accepted; others return false.
        if (61 == variableId) {
            setViewModel((AISearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration: 0 for loading, 1 for
        // layout visibility; unknown slots report no change.
        switch (localFieldId) {
            case 0 :
                return onSseLoadingVisibleChanged((MutableLiveData<Boolean>) object, fieldId);
            case 1 :
                return onLayoutVisibleChanged((LiveData<AISearchResultLayoutVisible>) object, fieldId);
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The include observes LiveData too, so it needs the same owner.
        unsupportedRegion.setLifecycleOwner(lifecycleOwner);
    }

    private boolean onSseLoadingVisibleChanged(MutableLiveData<Boolean> sseLoadingVisible, int fieldId) {
        // A LiveData change arrives as field id 0; any other id is ignored and returns false.
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onLayoutVisibleChanged(LiveData<AISearchResultLayoutVisible> layoutVisibleLive, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onItemClick(int index, View view) {
        // localize variables for thread safety
        boolean viewModelJavaLangObjectNull = false;
        // Reads the field once so the check and the call see the same model; with no model a click
        // does nothing.
        AISearchResultViewModel viewModel = this.viewModel;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.onResearchClick();
        }
    }

    @Override
    public void setViewModel(AISearchResultViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            // 0x4 lies in both 0xd and 0xe, so a new model refetches and re-registers both
            // LiveData sources.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(61);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // bit 0: loading visibility, bit 1: layout visibility, bit 2: view model, bit 3: initial bind
        AISearchResultViewModel viewModel = this.viewModel;
        boolean showErrorLayout = false;
        AISearchResultLayoutVisible layoutVisible = null;
        Boolean sseLoadingVisible = null;
        boolean contentVisible;

        if ((dirtyFlags & 0xfL) != 0) {
            // 0xd is 0x8, 0x4 and 0x1, so a change to layout visibility alone (0x2) skips this
            // branch.
            if ((dirtyFlags & 0xdL) != 0) {
                LiveData<Boolean> sseLoadingVisibleLive;
                if (viewModel != null) {
                    sseLoadingVisibleLive = viewModel.getSseLoadingVisible();
                } else {
                    sseLoadingVisibleLive = null;
                }
                // Re-registering moves observation from a previous model's LiveData to the current
                // one, and passing null drops it.
                updateLiveDataRegistration(0, sseLoadingVisibleLive);
                if (sseLoadingVisibleLive != null) {
                    sseLoadingVisible = sseLoadingVisibleLive.getValue();
                } else {
                    sseLoadingVisible = null;
                }
                // Content visibility is the inverse of loading. For example, true gives false,
                // while null unboxes to false and so gives true.
                contentVisible = ViewDataBinding.safeUnbox(!ViewDataBinding.safeUnbox(sseLoadingVisible));
            } else {
                contentVisible = false;
                sseLoadingVisible = null;
            }

            // 0xe is 0x8, 0x4 and 0x2.
            if ((dirtyFlags & 0xeL) != 0) {
                LiveData<AISearchResultLayoutVisible> layoutVisibleLive;
                if (viewModel != null) {
                    layoutVisibleLive = viewModel.getLayoutVisibleLive();
                } else {
                    layoutVisibleLive = null;
                }
                updateLiveDataRegistration(1, layoutVisibleLive);
                if (layoutVisibleLive != null) {
                    layoutVisible = layoutVisibleLive.getValue();
                }
                if (layoutVisible != null) {
                    // showErrorLayout stays false whenever the model, the LiveData or its value is
                    // null, which hides the container.
                    showErrorLayout = layoutVisible.getShowErrorLayout();
                }
            }
        } else {
            contentVisible = false;
        }
        // Writes use the same masks as the reads, so a view changes only when its inputs were
        // recomputed; flags 0x1 update the inner row and toggle but leave the container alone.
        if ((dirtyFlags & 0xeL) != 0) {
            ViewBindings.setVisible(this.container, showErrorLayout);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // The toggle receives the Boolean as read, which may be null.
            this.unsupportedRegion.setChecked(sseLoadingVisible);
            ViewBindings.setVisible(this.container3, contentVisible);
        }
        if ((dirtyFlags & 0x8L) != 0) {
            ViewBindings.setClickListener(this.actionButton, this.clickCallback);
        }
        // Runs the include's pending bindings at the end of every pass.
        executeBindingsOn(unsupportedRegion);
    }

    /**
     * All bits start set until the constructor's invalidateAll narrows them to 0x8.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
