/*
 * Binds one BookInfoItemUiState, set through setCategory, to a title and a subtitle text view
 * separated by a middle line view. During executeBindings, the state's key and value TextSpec
 * objects are resolved against the root view's context into character sequences. Bit 0x1 marks a
 * new state, while 0x2 marks the full first bind.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

import app.ui.state3.BookInfoItemUiState;
import app.image.source.TextSpec;

public class MiddleLineBinding extends TextWithDividerBinding  {

    private static final ViewDataBinding.IncludedLayouts INCLUDE_NONE = null;
    private static final SparseIntArray VIEW_ID_MAP;

    static {
        // middleLine has only an id, so mapBindings puts it in slot 3 of four; slots 0 to 2 are
        // the tagged root and the two text views.
        VIEW_ID_MAP = new SparseIntArray();
        VIEW_ID_MAP.put(R.id.middleLine, 3);
    }

    private final ConstraintLayout mRootLayout;

    public MiddleLineBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, INCLUDE_NONE, VIEW_ID_MAP));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    private long mDirtyFlags = -1;

    private MiddleLineBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (AppCompatTextView) bindings[1]
            , (View) bindings[3]
            , (AppCompatTextView) bindings[2]
            );
        this.titleView.setTag(null);
        this.mRootLayout = (ConstraintLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.subtitleView.setTag(null);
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
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        // Only id 12 is accepted and cast to BookInfoItemUiState; other ids return false.
        boolean variableSet = true;
        if (12 == variableId) {
            setCategory((BookInfoItemUiState) variableValue);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCategory(BookInfoItemUiState Category) {
        // A null state is accepted and makes the next bind set both texts to null.
        this.mState = Category;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BookInfoItemUiState category = mState;
        TextSpec keyTextSpec = null;
        TextSpec valueTextSpec = null;
        CharSequence transformedCharSequence = null;
        CharSequence transformedCharSequence1 = null;

        // Either bit triggers the same reads, so the first bind and a state change do the same
        // work.
        if ((dirtyFlags & 0x3L) != 0) {
            // Example: a state whose key is set but whose value is null gives the title the
            // resolved key and the subtitle null text.
            if (category != null) {
                keyTextSpec = category.getKey();
                valueTextSpec = category.getValue();
            }

            // texts are resolved against the root view's context
            transformedCharSequence = (keyTextSpec != null) ? ((keyTextSpec.resolve(getRoot().getContext()))) : null;
            transformedCharSequence1 = (valueTextSpec != null) ? ((valueTextSpec.resolve(getRoot().getContext()))) : null;
        }
        // The values are applied under the same mask they were computed under, so the texts are
        // written only after a bind that actually read them.
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, transformedCharSequence);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, transformedCharSequence1);
        }
    }
}
