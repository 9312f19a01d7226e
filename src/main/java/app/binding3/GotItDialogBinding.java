/*
 * Binds a dialog layout with a title, a content text and a button. It takes no variables and binds
 * no data, so each pass only clears the dirty flag. The constructor maps four views, passes three
 * of them to the dialog base class, and keeps the root frame for itself.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

@SuppressWarnings("unchecked")
public class GotItDialogBinding extends PlayWaitDialogBinding {

    private static final ViewDataBinding.IncludedLayouts bindingInclude = null;
    private static final SparseIntArray bindingViewIds;

    static {
        bindingViewIds = new SparseIntArray();
        bindingViewIds.put(R.id.titleTv, 1);
        bindingViewIds.put(R.id.contentTv, 2);
        bindingViewIds.put(R.id.gotItBtn, 3);
    }

    /**
     * Starts with every bit set, so a fresh binding reports pending work until invalidateAll
     * narrows it to 0x1.
     */
    private long dirtyFlags = -1L;

    private final FrameLayout rootFrame;

    public GotItDialogBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, bindingInclude, bindingViewIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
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
        // Returns true for every variable id without storing anything.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    private GotItDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base receives slot 2 (content), slot 3 (button) and slot 1 (title) in that order,
        // which differs from the order of the id table.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[2], (AppCompatTextView) bindings[3],
                (AppCompatTextView) bindings[1]);
        // Slot 0 is the root frame, which the base constructor does not receive.
        rootFrame = (FrameLayout) bindings[0];
        rootFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
