/*
 * Binds a layout with no variables. The root FrameLayout in slot 0 is kept privately, and
 * closeLayout, recordMethodCardView and mediaFileMethodCardView are found by id in slots 1 to 3
 * and passed to BaseMethodSelectBinding. Nothing is ever bound, so the only state is the dirty
 * flag: invalidateAll, called at the end of construction, sets it to 0x1 and requests a rebind,
 * and executeBindings clears it to 0.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.solviria.feature.valnetro.impl.R;

public class MethodSelectBinding extends BaseMethodSelectBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 1 to 3 are used here, so mapBindings is sized 4 to fit them plus the root at slot
        // 0.
        sViewsWithIds.put(R.id.closeLayout, 1);
        sViewsWithIds.put(R.id.recordMethodCardView, 2);
        sViewsWithIds.put(R.id.mediaFileMethodCardView, 3);
    }
    // views
    @NonNull
    private final FrameLayout rootLayout;

    /**
     * Starts at -1, but the constructor's invalidateAll replaces it with 0x1.
     */
    private long mDirtyFlags = -1;

    public MethodSelectBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private MethodSelectBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3 goes before slot 2 because the base constructor takes mediaFileMethodCardView
        // before recordMethodCardView.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[1]
            , (MaterialCardView) bindings[3]
            , (MaterialCardView) bindings[2]
        );
        // The root is held only in this class; the base exposes just the three views found by id.
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0b1L;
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // the layout declares no variables; every id is reported as handled
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * A pass only clears the flag; none of the views are touched.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
