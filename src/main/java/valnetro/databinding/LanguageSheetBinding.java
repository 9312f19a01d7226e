/*
 * Binds a sheet layout that has no variables and no expressions, so the binding only locates
 * views. The id map sends blankView, panelCardView, draggableDownArrowLayout and langRecyclerView
 * to slots 1 to 4, and the root DragToDismissLayout sits in slot 0. The private constructor hands
 * all five to BaseLanguageSheetBinding. The dirty-flag cycle still runs: invalidateAll sets bit
 * 0x1 and requests a rebind, and executeBindings clears it, so hasPendingBindings turns false
 * after the first pass.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.feature.valnetro.impl.R;

public class LanguageSheetBinding extends BaseLanguageSheetBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each entry maps a view id to its slot in the array that mapBindings returns. The array
        // size of 5 passed below is one more than the highest slot, 4.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.blankView, 1);
        sViewsWithIds.put(R.id.panelCardView, 2);
        sViewsWithIds.put(R.id.draggableDownArrowLayout, 3);
        sViewsWithIds.put(R.id.langRecyclerView, 4);
    }

    /**
     * The -1 start value is replaced by 0x1 when the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1;

    public LanguageSheetBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private LanguageSheetBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the id map, with slot 0 as the root, arranged in the order the base
        // constructor declares its parameters.
        super(bindingComponent, root, 0
            , (View) bindings[1]
            , (FrameLayout) bindings[3]
            , (DragToDismissLayout) bindings[0]
            , (RecyclerView) bindings[4]
            , (MaterialCardView) bindings[2]
        );
        // Only the root came from a tagged position outside the id map, so it is the only view
        // whose tag is cleared.
        this.dismissLayout.setTag(null);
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
     * There is nothing to bind; clearing the flags is what ends the pending state that
     * invalidateAll started.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
