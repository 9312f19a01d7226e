/*
 * Binds one recommended search prompt. setItem, or variable 57, stores the prompt state, and
 * executeBindings writes its resolved content into the text view. On a full refresh,
 * executeBindings also attaches one click listener to the inner layout. A tap goes through the
 * IndexedClickListener created with source id 1 back into onItemClick, which calls the click
 * action of the item stored at tap time. The dirty flags link the setters to the pass and are read
 * and cleared under the object's lock.
 */
package app.binding3;

import android.view.View;

public class ItemSearchRecommendPromptBindingImpl extends app.binding3.ItemSearchRecommendPromptBinding implements app.binding.click.IndexedClickListener.ClickCallback {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    private final com.google.android.material.card.MaterialCardView mCardView;
    private final androidx.constraintlayout.widget.ConstraintLayout mLayout;
    // listeners
    private final android.view.View.OnClickListener mClickListener;

    public ItemSearchRecommendPromptBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Three slots: the card at index 0, the constraint layout at index 1 and the text view at
        // index 2.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemSearchRecommendPromptBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.textView.setTag(null);
        this.mCardView = (com.google.android.material.card.MaterialCardView) bindings[0];
        this.mCardView.setTag(null);
        this.mLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[1];
        this.mLayout.setTag(null);
        setRootTag(root);
        // listeners
        mClickListener = new app.binding.click.IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting only bit 0x2 makes the next pass both rebind the text and attach the
                // click listener.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Any other id returns false and leaves the item unchanged.
        if (57 == variableId) {
            setItem((app.search.state.SearchRecommendUiState.PromptUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(app.search.state.SearchRecommendUiState.PromptUiState Item) {
        this.item = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(57);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        app.search.state.SearchRecommendUiState.PromptUiState item = this.item;
        java.lang.CharSequence titleString = null;
        app.image.source.TextSpec title = null;

        // Either bit 0x1 (new item) or bit 0x2 (full refresh) recomputes the text. A null item or
        // null content leaves titleString null, and setText then clears the view.
        if ((dirtyFlags & 0x3L) != 0) {
            if (item != null) {
                // read item.getTitle()
                title = item.getContent();
            }
            if (title != null) {
                // read item.getTitle().resolve(getRoot().getContext())
                titleString = title.resolve(getRoot().getContext());
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, titleString);
        }
        // Only the full-refresh bit attaches the listener, so setItem does not reattach it; the
        // listener looks up the item when tapped instead.
        if ((dirtyFlags & 0x2L) != 0) {

            app.ui.binding.ViewBindings.setClickListener(this.mLayout, this.mClickListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // item
        app.search.state.SearchRecommendUiState.PromptUiState item = this.item;
        // item != null
        boolean itemJavaLangObjectNull = false;



        // The item is checked at tap time, so a tap on a row whose item is null does nothing.
        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {


            item.performClickItem();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): null
    flag mapping end*/
}
