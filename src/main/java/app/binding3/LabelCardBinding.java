/*
 * Maps a label card layout (a root FrameLayout, a card and a text) into fields. No variable is
 * bound, so each binding pass only clears the dirty flags.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

public class LabelCardBinding extends LabelCardBindingBase {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdMap;

    static {
        includedLayouts = null;
        viewIdMap = new SparseIntArray();
        // The id map puts the card in slot 1 and the text in slot 2; slot 0 is the root.
        viewIdMap.put(R.id.labelCardView, 1);
        viewIdMap.put(R.id.labelTv, 2);
    }

    private final FrameLayout container2;

    public LabelCardBinding(DataBindingComponent bindingComponent, View root) {
        // 3 covers slots 0 through 2.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includedLayouts,
                viewIdMap));
    }

    private LabelCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Card and text go to the parent; the root from slot 0 is kept here.
        super(bindingComponent, root, 0, (MaterialCardView) bindings[1]
                , (AppCompatTextView) bindings[2]
                );
        this.container2 = (FrameLayout) bindings[0];
        this.container2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 marks a pending pass, which executeBindings simply clears.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Accepts any id and returns true without storing anything.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only clears the pending flags; no view values come from variables here.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
}
