/*
 * Shows a search result group header's text in a single TextView inside a FrameLayout. setItem
 * stores the header, sets bit 0x1 and schedules a rebind. invalidateAll sets 0x2 instead.
 * executeBindings handles either bit the same way, resolving the header's TextSpec against the
 * root view's Context and writing it to the text view.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import rj.AISearchResultItem;
import app.image.source.TextSpec;

public class TitleTextBinding extends TitleTextBindingBase {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdMap;

    static {
        includedLayouts = null;
        viewIdMap = null;
    }

    private final FrameLayout container2;

    private final AppCompatTextView textView;

    public TitleTextBinding(DataBindingComponent bindingComponent, View root) {
        // 2 covers slots 0 and 1, the frame and the text view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, includedLayouts,
                viewIdMap));
    }

    private TitleTextBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0 means no observables are tracked, so onFieldChange always returns
        // false.
        super(bindingComponent, root, 0);
        this.container2 = (FrameLayout) bindings[0];
        this.container2.setTag(null);
        this.textView = (AppCompatTextView) bindings[1];
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns 0x2, which falls inside mask 0x3 and so forces the text to bind.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 27 is accepted; others return false.
        if (27 == variableId) {
            setItem((AISearchResultItem.GroupHeader) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public void setItem(AISearchResultItem.GroupHeader Item) {
        this.item = Item;
        synchronized (this) {
            // Bit 0x1 alone also passes mask 0x3.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AISearchResultItem.GroupHeader item = this.item;
        // For example, flags 0x1 after setItem or 0x2 after invalidateAll both give a nonzero
        // itemDirty.
        long itemDirty = dirtyFlags & 0x3L;
        CharSequence itemGetTextResolveGetRootContext = null;

        if (itemDirty != 0) {
            TextSpec itemGetText;
            // A null header or null TextSpec leaves the text null, which clears the view.
            if (item != null) {
                itemGetText = item.getText();
            } else {
                itemGetText = null;
            }
            if (itemGetText != null) {
                itemGetTextResolveGetRootContext = itemGetText.resolve(getRoot().getContext());
            }
        }
        if (itemDirty != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, itemGetTextResolveGetRootContext);
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
}
