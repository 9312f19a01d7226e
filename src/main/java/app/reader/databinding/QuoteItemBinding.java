/*
 * Binds the quote item layout. It maps six views by id into slots 1 to 6 of a seven-entry array,
 * with the root at slot 0, and passes them to the ImageTextItemBinding constructor. No variables
 * or observables are declared, so after construction the only work left is one binding pass that
 * clears the dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * Concrete binding built from an already inflated root view; the public constructor does the id
 * mapping itself.
 */
public class QuoteItemBinding extends ImageTextItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot numbers used by the private constructor: for example moreIv is slot 3 and quoteTv slot
     * 6.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.panelCardView, 1);
        sViewsWithIds.put(R.id.updateTimeTv, 2);
        sViewsWithIds.put(R.id.moreIv, 3);
        sViewsWithIds.put(R.id.moreTouchView, 4);
        sViewsWithIds.put(R.id.selectionIv, 5);
        sViewsWithIds.put(R.id.quoteTv, 6);
    }
    /**
     * Root FrameLayout from slot 0; in this class it is used only in the constructor.
     */
    private final FrameLayout rootLayout3;
    private long mDirtyFlags = -1L;

    public QuoteItemBinding(DataBindingComponent bindingComponent,
            View root) {
        // 7 slots: six mapped ids plus the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private QuoteItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passed as slots 3, 4, 1, 6, 5, 2, not in slot order; moreTouchView at slot 4 is cast to
        // AppCompatImageButton and selectionIv at slot 5 to AppCompatImageView.
        super(bindingComponent, root, 0, (androidx.appcompat.widget.AppCompatImageView) bindings[3], (androidx.appcompat.widget.AppCompatImageButton) bindings[4], (ConstraintLayout) bindings[1], (AppCompatTextView) bindings[6], (AppCompatImageView) bindings[5], (AppCompatTextView) bindings[2]);
        rootLayout3 = (FrameLayout) bindings[0];
        // Clears the root's mapping tag.
        rootLayout3.setTag(null);
        // Makes the binding findable from the root view through DataBindingUtil.getBinding.
        setRootTag(root);
        // Sets the single dirty bit and schedules the first binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables, so this always reports no rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Stores nothing and returns true for any variable id.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The binding pass has nothing to write; it only marks the binding clean.
            mDirtyFlags = 0;
        }
    }
}
