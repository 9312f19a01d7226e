/*
 * Binds the button dialog layout, which has no variables or expressions. mapBindings fills a
 * 6-slot array: slot 0 is the root layout and slots 1 to 5 are the views listed in VIEW_IDS. The
 * private constructor casts them into ButtonDialogBinding's fields. The rebind methods only move a
 * dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.reader.R;

public class ButtonDialogBindingImpl extends ButtonDialogBinding {
    /**
     * Maps view ids to slots; each slot must match its cast in the private constructor.
     */
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * Nonzero means a rebind is pending: -1 at start, 1 after invalidateAll, 0 after
     * executeBindings.
     */
    private long mDirtyFlags = -1;

    static {
        VIEW_IDS.put(R.id.tvTitle, 1);
        VIEW_IDS.put(R.id.tvDesc, 2);
        VIEW_IDS.put(R.id.buttonLayout, 3);
        VIEW_IDS.put(R.id.btnCancel, 4);
        VIEW_IDS.put(R.id.btnDelete, 5);
    }

    public ButtonDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, VIEW_IDS));
    }

    private ButtonDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] objs) {
        super(bindingComponent, root, 0, (MaterialButton) objs[4], (MaterialButton) objs[5], (LinearLayout) objs[3],
                (LinearLayout) objs[0], (AppCompatTextView) objs[2], (AppCompatTextView) objs[1]);
        // Clears the root's tag now that mapping is done, and setRootTag then stores this binding
        // on the root view.
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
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
        // No observable fields are tracked (fieldCount 0), so field changes never ask for a
        // rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
