/*
 * Binds one language row: the item's display name goes into titleText, and its selected flag
 * drives both the container's selected state and the icon's visibility. setItem, called directly
 * or through setVariable with BR.item, stores the item, sets bit 0x1, notifies BR.item and
 * requests a rebind. executeBindings then reads the item once and writes all three views.
 * invalidateAll sets bit 0x2, which the same mask 0x3 also catches.
 */
package valnetro.databinding;

import android.view.View;

import app.ui.binding.ViewBindings;
import com.solviria.feature.valnetro.impl.BR;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.voice.LangSelectItemUIState;

public class TextImageBinding extends AbstractTextImageBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = null;

    public TextImageBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // With no id table, mapBindings finds all three views through their binding tags, with the
        // root container at slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private TextImageBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
                , (android.widget.LinearLayout) bindings[0]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
        );
        // Each mapped view carried a tag for lookup, so all three tags are cleared.
        this.titleText.setTag(null);
        this.container.setTag(null);
        this.iconImage.setTag(null);
        setRootTag(root);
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
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.item == variableId) {
            setItem((LangSelectItemUIState) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(LangSelectItemUIState Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        java.lang.String itemDisplayName = null;
        boolean itemSelected = false;

        // Copying and zeroing the flags under the lock means that a setItem on another thread
        // after this point sets fresh bits for the next pass rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LangSelectItemUIState item = mItem;

        // After construction the flags are 0x2, so the first pass binds whatever mItem holds. A
        // later setItem sets 0x1, and 0x1 & 0x3 is nonzero, so the row is rebound.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null item leaves displayName null and selected false, so the text is cleared,
                // the container is unselected and setVisible receives false.
                if (item != null) {
                    // read item.displayName
                    itemDisplayName = item.getDisplayName();
                    // read item.selected
                    itemSelected = item.isSelected();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.titleText, itemDisplayName);
            this.container.setSelected(itemSelected);
            ViewBindings.setVisible(this.iconImage, itemSelected);
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
