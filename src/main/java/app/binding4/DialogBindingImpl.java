/*
 * Binds the dialog layout, which has no variables. The public constructor has mapBindings fill a
 * seven-slot array, with slot 0 the FrameLayout root and slots 1 to 6 the ids registered in
 * sViewsWithIds. The private constructor casts those slots into DialogBinding's fields. After that
 * only mDirtyFlags changes, under the instance's lock: invalidateAll sets it and executeBindings
 * clears it.
 */
package app.binding4;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.R;

public class DialogBindingImpl extends DialogBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Each id's number is its slot. The highest, 6, plus the root slot gives the count 7
        // passed to mapBindings, so adding an id means raising that count.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rootView, 1);
        sViewsWithIds.put(R.id.titleTv, 2);
        sViewsWithIds.put(R.id.contentContainer, 3);
        sViewsWithIds.put(R.id.warningTv, 4);
        sViewsWithIds.put(R.id.negativeBtn, 5);
        sViewsWithIds.put(R.id.positiveBtn, 6);
    }
    private final FrameLayout mboundView0;

    public DialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private DialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not slot order: contentContainer is slot
        // 3, the negative and positive buttons are 5 and 6, the card is 1, the title 2 and the
        // warning 4.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[3]
            , (MaterialButton) bindings[5]
            , (MaterialButton) bindings[6]
            , (MaterialCardView) bindings[1]
            , (AppCompatTextView) bindings[2]
            , (AppCompatTextView) bindings[4]
            );
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // The field's initial all-ones value is already non-zero; invalidateAll replaces it with 1
        // and requests the rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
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
        return true;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears the pending flag; hasPendingBindings() returns false until invalidateAll() is called again.
            mDirtyFlags = 0;
        }
    }
    // non-zero while a rebind is pending
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
