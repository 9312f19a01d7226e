/*
 * setItem or setVariable stores the sort row state and raises bit 0x1, and invalidateAll raises
 * bit 0x2. executeBindings consumes both bits: either one redraws the name and check state, while
 * only bit 0x2 attaches the click listener created in the constructor. That listener calls back
 * into onItemClick, which reads the row stored at tap time.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.state.ShelvesSortUiState;

/**
 * Binding of item_shelves_sort_type, one row of the shelf sort sheet: variable 67 is the row's
 * {@link ShelvesSortUiState}; the name is drawn into the text view (selected when checked), the
 * check mark shows only on the checked row, and a click on the row hands the row to its action.
 */
public class ItemShelvesSortTypeBinding extends ViewDataBinding implements app.binding.click.IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;

    public final AppCompatTextView tvSortName;
    public final AppCompatImageView ivSortCheck;
    private final android.widget.LinearLayout mRoot;
    private final View.OnClickListener mClickListener;

    @Nullable
    protected ShelvesSortUiState item;

    /** flag 0 (0x1L): item; flag 1 (0x2L): the listeners, set once. */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemShelvesSortTypeBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: the root layout at index 0, the name at index 1 and the check mark at index
        // 2.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ItemShelvesSortTypeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mRoot = (android.widget.LinearLayout) bindings[0];
        this.mRoot.setTag(null);
        this.tvSortName = (AppCompatTextView) bindings[1];
        this.tvSortName.setTag(null);
        this.ivSortCheck = (AppCompatImageView) bindings[2];
        this.ivSortCheck.setTag(null);
        setRootTag(root);
        // The 1 is the source id handed back to onItemClick, which does not use it.
        mClickListener = new app.binding.click.IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Set rather than ORed, so the first pass after construction binds the listener and
            // the current item together.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Other ids return false and leave the item as it was.
        if (67 == variableId) {
            setItem((ShelvesSortUiState) variable);
            return true;
        }
        return false;
    }

    public void setItem(@Nullable ShelvesSortUiState item) {
        this.item = item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(67);
        super.requestRebind();
    }

    @Nullable
    public ShelvesSortUiState getItem() {
        return item;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ShelvesSortUiState item = this.item;
        // Example: a checked item leaves the name selected and the check mark VISIBLE. A null item
        // gives null text, an unselected name and a GONE check mark.
        if ((dirtyFlags & 0x3L) != 0) {
            CharSequence name = null;
            boolean checked = false;
            if (item != null) {
                // The name is resolved against the root view's context, and both getters are read
                // only when item is non-null.
                name = item.getName().resolve(getRoot().getContext());
                checked = item.getChecked();
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvSortName, name);
            this.tvSortName.setSelected(checked);
            this.ivSortCheck.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // Runs only on the full-refresh bit, so the listener is attached once rather than on
            // every setItem.
            app.ui.binding.ViewBindings.setClickListener(this.mRoot, this.mClickListener);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        // Read into a local so the null check and the invoke use the same row reference.
        ShelvesSortUiState item = this.item;
        if (item != null) {
            // The action receives the row itself as its argument.
            item.getOnClickAction().invoke(item);
        }
    }
}
