/*
 * Maps the recommend bar layout to its root frame and recycler view, and stores the home view
 * model passed through setViewModel or variable 32. The model is only held for getViewModel and
 * the property notification. executeBindings reads no variable and just clears the dirty flags, so
 * setting a model changes nothing on screen by itself.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;

/**
 * Binding of item_home_section_recommend_book_bar: the horizontal list of recommended books of the
 * home page. The adapter fills the list; the home view model is held for it.
 */
public class ItemHomeSectionRecommendBookBarBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recyclerView, 1);
    }

    public final FrameLayout rootLayout;
    public final RecyclerView recyclerView;

    @Nullable
    protected HomeViewModel mViewModel;

    private long mDirtyFlags = -1L;

    public ItemHomeSectionRecommendBookBarBinding(@Nullable DataBindingComponent bindingComponent, View root) {
        // Two slots: the root frame at index 0 and the recycler view at index 1, whose id is the
        // only one mapped.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ItemHomeSectionRecommendBookBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootLayout = (FrameLayout) bindings[0];
        this.recyclerView = (RecyclerView) bindings[1];
        // Only the root frame's tag is cleared here; setTag is not called on the recycler view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x2 is the full refresh, kept apart from bit 0x1, which setViewModel raises.
            mDirtyFlags = 0x2L;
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
        // 32 is the home view model variable, as in the other home bindings.
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable HomeViewModel viewModel) {
        // The model is stored before the flag is raised and property 32 is announced, so a
        // listener that calls getViewModel sees the new value.
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Nullable
    public HomeViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Both bits are cleared without binding anything, which keeps hasPendingBindings false
        // after each pass.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
