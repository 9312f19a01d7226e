/*
 * Binds one text entry of a search recommendation group: the group's content TextSpec is resolved
 * with the root context and written to a single text view. setItem sets bit 0x1 and invalidateAll
 * sets bit 0x2. executeBindings reads and clears both bits under the lock and rewrites the text
 * when either is set.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.image.source.TextSpec;
import app.search.state.SearchRecommendUiState;

@SuppressWarnings("unchecked")
public class TextItemBinding extends ListItemBinding {

    private static final ViewDataBinding.IncludedLayouts bindingInclude = null;
    /**
     * No views are mapped by id, so both slots come from the layout's binding tags.
     */
    private static final SparseIntArray bindingViewIds = null;

    /**
     * Starts with every bit set, so hasPendingBindings is true until the constructor's
     * invalidateAll narrows it to 0x2.
     */
    private long dirtyFlags = -1L;

    private final FrameLayout textFrame;
    private final AppCompatTextView textView;

    public TextItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, bindingInclude, bindingViewIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags == 0L) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (56 == variableId) {
            setItem((SearchRecommendUiState.GroupUiState) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    public void setItem(SearchRecommendUiState.GroupUiState item) {
        // mContentItem is declared in the base class. Marking bit 0x1 makes the next pass resolve
        // the new content.
        this.mContentItem = item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        SearchRecommendUiState.GroupUiState item = mContentItem;
        long itemDirty = dirtyFlags & 0x3L;
        // Stays null when the item or its content is missing, and that null then clears the text
        // view.
        CharSequence contentText = null;
        if (itemDirty != 0L) {
            TextSpec dataContent;
            if (item != null) {
                dataContent = item.getContent();
            } else {
                dataContent = null;
            }
            if (dataContent != null) {
                contentText = dataContent.resolve(getRoot().getContext());
            }
        }
        // Example: after setItem alone, dirtyFlags is 0x1, which passes the 0x3 mask and rewrites
        // the text.
        if (itemDirty != 0L) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(textView, contentText);
        }
    }

    private TextItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are no observable fields, so the local field count is 0. Slot 0 is the frame root
        // and slot 1 the text view.
        super(bindingComponent, root, 0);
        textFrame = (FrameLayout) bindings[0];
        textFrame.setTag(null);
        textView = (AppCompatTextView) bindings[1];
        textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
