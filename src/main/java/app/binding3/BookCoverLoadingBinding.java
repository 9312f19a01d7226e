/*
 * Binds a loading placeholder that holds a card, an image and a shimmer view. It has no observable
 * fields and writes nothing to its views, so each binding pass only tracks and clears a dirty
 * flag. The public constructor maps the layout into a four-slot view array and hands the views to
 * the shimmer base class. It then calls invalidateAll to schedule the first, empty pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

import app.ui.state.HomeRecommendBookUiState;
import io.supercharge.shimmerlayout.ShimmerLayout;

@SuppressWarnings("unchecked")
public class BookCoverLoadingBinding extends ShimmerBinding {

    private static final ViewDataBinding.IncludedLayouts bindingInclude = null;
    /**
     * Maps each view id to its slot in the array that mapBindings builds. Slots 1 to 3 come from
     * here and slot 0 is the root container.
     */
    private static final SparseIntArray bindingViewIds;

    static {
        bindingViewIds = new SparseIntArray();
        bindingViewIds.put(R.id.coverContainerCardView, 1);
        bindingViewIds.put(R.id.coverIv, 2);
        bindingViewIds.put(R.id.coverLoadingView, 3);
    }

    /**
     * Starts with every bit set, so hasPendingBindings reports true on a fresh binding until the
     * constructor's invalidateAll narrows the flags to 0x2.
     */
    private long dirtyFlags = -1L;

    public BookCoverLoadingBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, bindingInclude, bindingViewIds));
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
        if (50 == variableId) {
            setBook((HomeRecommendBookUiState) variable);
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

    /**
     * Only stores the state in mViewModel; it sets no dirty bit and schedules no pass.
     */
    public void setBook(HomeRecommendBookUiState book) {
        this.mViewModel = book;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    private BookCoverLoadingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (MaterialCardView) bindings[1], (AppCompatImageView) bindings[2],
                (ShimmerLayout) bindings[3], (FrameLayout) bindings[0]);
        // Clearing the root's tag drops the layout tag that was read while the views were mapped.
        container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
