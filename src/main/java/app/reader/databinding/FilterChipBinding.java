/*
 * Binds the filter chip layout: a MaterialCardView root holding one text view that is mapped to
 * slot 1. That text view is passed to the VoiceFilterChipBinding constructor. There are no
 * variables or observables, so the dirty flag only marks a first binding pass, which clears it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

/**
 * 过滤 chip 的运行时 DataBinding 实现。
 */
public class FilterChipBinding extends VoiceFilterChipBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // tv_filter_chip is the only mapped id; slot 0 is left for the root.
        sViewsWithIds.put(R.id.tv_filter_chip, 1);
    }
    private final MaterialCardView rootLayout;
    /**
     * All bits set until the constructor's invalidateAll sets it to 0x1.
     */
    private long mDirtyFlags = -1L;

    public FilterChipBinding(DataBindingComponent bindingComponent,
            View root) {
        // 2 slots: the root at 0 and tv_filter_chip at 1.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private FilterChipBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The cast throws ClassCastException if tv_filter_chip is not an AppCompatTextView in the
        // layout.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[1]);
        rootLayout = (MaterialCardView) bindings[0];
        // Clears the root tag that mapBindings used while scanning the tree.
        rootLayout.setTag(null);
        // Registers this binding on root so DataBindingUtil.getBinding can return it.
        setRootTag(root);
        // Leaves hasPendingBindings true until the first executeBindings.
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
        // Nothing is observed, so no field change causes a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist; any id is accepted and the value is dropped.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only resets the flag; the chip's views are not touched.
            mDirtyFlags = 0;
        }
    }
}
