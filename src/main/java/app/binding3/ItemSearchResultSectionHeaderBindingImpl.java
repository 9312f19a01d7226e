/*
 * Binds a search result section header: a SearchResultHeaderUiState variable, id 63, whose
 * TextSpec is resolved against the root view's context and shown in the text view. setVariable or
 * setTextModel stores the model, sets dirty bit 0 and requests a rebind. executeBindings takes and
 * zeroes the flags under the lock, then reads the model outside it. invalidateAll sets bit 1, and
 * the 0x3 mask lets either bit refresh the text.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.image.source.TextSpec;
import app.search.ui.SearchResultHeaderUiState;

public class ItemSearchResultSectionHeaderBindingImpl extends TextItemBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final FrameLayout rootLayout;
    /**
     * Bit 0 marks a new textModel and bit 1 a full invalidation; the initial -1 has both set.
     */
    private long mDirtyFlags = -1L;

    public ItemSearchResultSectionHeaderBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: bindings[0] is the root FrameLayout and bindings[1] the text view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces any pending model bit with the invalidate bit; the 0x3 mask in
            // executeBindings treats the two alike.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0L) return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only id 63 is applied; any other id returns false, telling the caller the variable was
        // not used.
        if (63 == variableId) {
            setTextModel((SearchResultHeaderUiState) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTextModel(@Nullable SearchResultHeaderUiState TextModel) {
        // The model is stored first, then bit 0 is marked and property 63 announced; the views
        // update later, when executeBindings runs.
        this.textModel = TextModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(63);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags together means a change made during this pass sets new
            // bits and schedules another pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        final SearchResultHeaderUiState textModel = this.textModel;
        TextSpec textModelText = null;
        CharSequence textModelTextResolveTextViewContext = null;

        if ((dirtyFlags & 0x3L) != 0) {
            if (textModel != null) {
                // read textModel.text
                textModelText = textModel.getText();
            }


            // A null model or a null TextSpec leaves the resolved text null, and that null is what
            // the text view receives.
            if (textModelText != null) {
                // read textModel.text.resolve(view.getContext())
                textModelTextResolveTextViewContext = textModelText.resolve(getRoot().getContext());
            }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            // TextViewBindingAdapter.setText skips the call when the new text matches what the
            // view already shows.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, textModelTextResolveTextViewContext);
        }
    }

    private ItemSearchResultSectionHeaderBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (AppCompatTextView) bindings[1]
        );
        // The root FrameLayout is kept only so its tag can be cleared; the text view belongs to
        // the base class.
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

}
