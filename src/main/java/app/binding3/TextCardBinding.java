/*
 * Shows the text of a TextSpec in a text view inside a MaterialCardView. setTextModel stores the
 * spec in the inherited mViewModel field, sets bit 0x1 and requests a rebind. executeBindings then
 * resolves the spec against the root view's Context and writes the result to textView. Bit 0x2
 * marks a full rebind from invalidateAll, and either bit triggers the same resolve-and-set pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;
import app.image.source.TextSpec;

public class TextCardBinding extends StatusTextBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * With no id table, both slots come from binding tags: the card in slot 0 and the text view in
     * slot 1.
     */
    private static final SparseIntArray sViewsWithIds = null;

    private final MaterialCardView root;

    public TextCardBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private TextCardBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (AppCompatTextView) bindings[1]
        );
        this.textView.setTag(null);
        this.root = (MaterialCardView) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x2 is the full-rebind bit; it replaces any pending 0x1.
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
        // Only id 71 is accepted; any other id returns false.
        if (71 == variableId) {
            setTextModel((TextSpec) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setTextModel(TextSpec TextModel) {
        // The spec is kept in the inherited mViewModel field, not in a field named after it.
        this.mViewModel = TextModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies property listeners of id 71 before the rebind is scheduled.
        notifyPropertyChanged(71);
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
            // Flags are read and cleared under the lock, so a model set during this pass triggers
            // another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        TextSpec TextModel = mViewModel;
        java.lang.CharSequence TextModelResolve = null;

        // Mask 0x3 covers both the model bit 0x1 and the full-rebind bit 0x2. For example, a call
        // to setTextModel alone gives flags of 0x1 and still re-resolves the text.
        if ((dirtyFlags & 0x3L) != 0) {
            // With no model, the resolved text stays null, so textView is set to empty text.
            if (TextModel != null) {
                // Resolution uses the root view's Context, so it follows that view's resources and
                // configuration.
                TextModelResolve = TextModel.resolve(getRoot().getContext());
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(textView, TextModelResolve);
        }
    }
    // dirty flag
    private long mDirtyFlags = -1L;
}
