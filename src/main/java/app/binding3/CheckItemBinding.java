/*
 * Binds one checkable row to a BookSourceUiState: the item's name goes into the title, its checked
 * flag picks the icon and the card's selected state, and a click on the inner container is handed
 * back to the item. State changes arrive through setItem or setVariable, which mark a dirty bit
 * and request a rebind. executeBindings later takes and clears those bits under the lock and
 * pushes the values to the views. The click listener reads the item at click time, so it keeps
 * working after the item is replaced.
 */
package app.binding3;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.search.state.BookSourceUiState;
import com.google.android.material.card.MaterialCardView;

public class CheckItemBinding extends PresenterFieldBinding implements IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final MaterialCardView card;
    private final LinearLayout container;
    private final AppCompatTextView titleView;
    private final AppCompatImageView iconView;
    private final View.OnClickListener clickListener;

    // dirty flag
    private  long mableMaskAllWidgets = -1;

    public CheckItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout is expected to hold four views, mapped by index: 0 card, 1 container, 2
        // title, 3 icon.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private CheckItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.card = (MaterialCardView) bindings[0];
        this.card.setTag(null);
        this.container = (LinearLayout) bindings[1];
        this.container.setTag(null);
        this.titleView = (AppCompatTextView) bindings[2];
        this.titleView.setTag(null);
        this.iconView = (AppCompatImageView) bindings[3];
        this.iconView.setTag(null);
        setRootTag(root);
        // Source id 1 reaches onItemClick as sourceId, which ignores it because there is only one
        // click target.
        clickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so a pending item bit is replaced, but 0x2 alone still
                // passes the 0x3 test in executeBindings and rebinds everything.
                mableMaskAllWidgets = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mableMaskAllWidgets != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Only variable id 14 is accepted; any other id returns false so the caller can tell
            // it was not handled.
            if (14 == variableId) {
                setItem((BookSourceUiState) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    public void setItem(@Nullable BookSourceUiState Item) {
        this.mUiState = Item;
        synchronized(this) {
            // ORed in so that a pending full rebind (0x2) is not lost.
            mableMaskAllWidgets |= 0x1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }



    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags in one locked step means a setItem arriving mid-bind
            // sets fresh bits and schedules another pass rather than being wiped.
            dirtyFlags = mableMaskAllWidgets;
            mableMaskAllWidgets = 0;
        }
        BookSourceUiState item = this.mUiState;
        TextSpec itemName = null;
        Drawable iconViewContextItemCheckedDrawableICUncheckedDrawable0 = null;
        boolean itemChecked = false;
        CharSequence titleViewGetNameResolveCheckContext = null;


        if ((dirtyFlags & 0x3L) != 0) {

            // With a null item the name stays null and checked stays false, so the title is
            // cleared, the unchecked icon is shown and the card is not selected.
            if (item != null) {
                // read item.getName()
                itemName = item.getName();
                // read item.isChecked()
                itemChecked = item.getChecked();
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(itemChecked) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            // read item.getName().resolve(getContext())
            titleViewGetNameResolveCheckContext = (itemName != null) ? (itemName.resolve(getRoot().getContext())) : (null);
            // read item.isChecked() ? @drawable/ic_checked : @drawable/ic_unchecked
            iconViewContextItemCheckedDrawableICUncheckedDrawable0 = androidx.appcompat.content.res.AppCompatResources.getDrawable(iconView.getContext(), itemChecked ? com.solviria.app.R.drawable.ic_checked : com.solviria.app.R.drawable.ic_unchecked);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.card.setSelected(itemChecked);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, titleViewGetNameResolveCheckContext);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.iconView, iconViewContextItemCheckedDrawableICUncheckedDrawable0);
        }
        // The listener never changes, so it is attached only on a full rebind, not on each item
        // change.
        if ((dirtyFlags & 0x2L) != 0) {
            this.container.setOnClickListener(this.clickListener);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
                // A click before any item is set, or after the item is set to null, does nothing.
                BookSourceUiState item = this.mUiState;
                if (item != null) {
                    item.onClick();
                }
    }
}
