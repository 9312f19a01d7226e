/*
 * Binds one AI search suggestion row. setItem, or setVariable with id 27, stores the suggestion,
 * raises dirty bit 0x1 and asks for a rebind. executeBindings later reads the stored item and
 * pushes its resolved text and a click listener onto the views. The constructor calls
 * invalidateAll, which raises bit 0x2 so the first pass runs even before any item is set. The
 * dirty flags are the only state shared between the setters and the binding pass, and they are
 * read and cleared under the object's lock.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import rj.AISearchResultItem;

/**
 * Binding of item_ai_search_result_suggestion: the row shows the suggestion's text, and a tap on it
 * runs the suggestion's click action.
 */
public class ItemAiSearchResultSuggestionBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    public final LinearLayout container;

    private final AppCompatTextView textView;

    @Nullable
    protected AISearchResultItem.Suggestion mItem;

    // bit 1: item, bit 2: invalidate all
    private long mDirtyFlags = -1L;

    public ItemAiSearchResultSuggestionBinding(DataBindingComponent bindingComponent, View root) {
        // Two slots: index 0 is the root container and index 1 is the text view, matching the
        // casts in the private constructor.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ItemAiSearchResultSuggestionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.textView = (AppCompatTextView) bindings[1];
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This overwrites rather than ORs, so a pending item bit is dropped. The next pass
            // still rebinds from mItem because the 0x3 mask also covers bit 0x2.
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
        // 27 is the item variable, the same id the group header row takes.
        if (27 == variableId) {
            setItem((AISearchResultItem.Suggestion) variable);
            return true;
        }
        return false;
    }

    public void setItem(@Nullable AISearchResultItem.Suggestion item) {
        // The item is stored before the flag is raised, so a pass that sees bit 0x1 reads the new
        // item.
        this.mItem = item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Copying and clearing under one lock means a setItem that lands during the pass sets a
        // fresh bit and requests another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final AISearchResultItem.Suggestion item = mItem;
        if ((dirtyFlags & 0x3L) != 0) {
            // A row without an item does nothing when tapped.
            this.container.setOnClickListener(item == null ? null : v -> item.performClick());
            // A null item passes null text, which clears the view, while a non-null item's text is
            // resolved against the root view's context.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView,
                    item == null ? null : item.getText().resolve(getRoot().getContext()));
        }
    }
}
