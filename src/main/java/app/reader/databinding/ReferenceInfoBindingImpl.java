/*
 * Shows an item's reference and content text in a FrameLayout block and hides the container when
 * the reference is empty. setItem stores the item, sets dirty flag 0x1 and requests a rebind.
 * executeBindings then takes and clears the flags under the lock, reads the content text and the
 * reference with null checks, and hands them to TextBindingAdapter and ViewBindings. Flag 0x2 is
 * the invalidate-all bit that the constructor sets.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;

public class ReferenceInfoBindingImpl extends ReferenceInfoBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Only bar_reference is found by id, at slot 4. Slots 0 to 3 are filled from the binding
        // tags on the views that carry expressions, which is why those four views have their tags
        // cleared below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bar_reference, 4);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ReferenceInfoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ReferenceInfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[4]
            , (android.widget.LinearLayout) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.llContainer.setTag(null);
        this.tvSource.setTag(null);
        this.tvTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces all flags with 0x2 rather than setting 0x1. executeBindings tests the
                // mask 0x3, so either bit makes it read the item again.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.item is accepted; any other id returns false and changes nothing.
        if (BR.item == variableId) {
            setItem((conversation.uistate.ConversationItemUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable conversation.uistate.ConversationItemUiState Item) {
        // The field is written before the flag is set under the lock, so a rebind that sees the
        // flag also sees the new item; notifyPropertyChanged then tells property listeners about
        // BR.item.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags in one locked step means a setItem that arrives during
            // this pass sets a fresh flag and gets its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        conversation.uistate.ConversationItemUiState item = mItem;
        java.lang.String itemContentText = null;
        boolean itemHasExtras = false;
        java.lang.String itemReference = null;
        conversation.uistate.MessageContent itemContent = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null item leaves both the content and the reference null. TextUtils.isEmpty
                // treats null and "" alike, so itemHasExtras is false for a null item, a null
                // reference or an empty one.
                if (item != null) {
                    // read item.content
                    itemContent = item.getContent();
                    // read item.reference
                    itemReference = item.getReference();
                }


                if (itemContent != null) {
                    // read item.content.text
                    itemContentText = itemContent.getText();
                }


                // read !TextUtils.isEmpty(item.reference)
                itemHasExtras = !android.text.TextUtils.isEmpty(itemReference);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // For example, reference "Ch. 3" with content text "quote" makes itemHasExtras true,
            // puts "quote" in tvSource and puts "Ch. 3" in tvTitle.
            app.ui.binding.ViewBindings.setVisible(this.llContainer, itemHasExtras);
            adapters.TextBindingAdapter.setText(this.tvSource, itemContentText);
            adapters.TextBindingAdapter.setText(this.tvTitle, itemReference);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): null
        flag mapping end*/
}
