/*
 * Binds a six-view bottom-sheet dialog layout that has no variables. Its LinearLayout root holds a
 * handle view and title, message, negative and positive text views. The id table maps each child
 * to a slot, and the constructor casts each slot and passes it to ItemDetailBinding. The only
 * dynamic work is clearing the dirty flag.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

public class DialogBinding extends ItemDetailBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.handle, 1);
        // The title id comes from the androidx.core resources, not the app's own, so the layout
        // must use that id for slot 2 to be found.
        sViewsWithIds.put(androidx.core.R.id.title, 2);
        sViewsWithIds.put(com.solviria.app.R.id.message, 3);
        sViewsWithIds.put(com.solviria.app.R.id.negative, 4);
        sViewsWithIds.put(com.solviria.app.R.id.positive, 5);
    }

    public DialogBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private DialogBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order: slots 1, 3, 4 and 5,
        // then the root at 0 and the title at 2.
        super(bindingComponent, root, 0
            , (View) bindings[1]
            , (AppCompatTextView) bindings[3]
            , (AppCompatTextView) bindings[4]
            , (AppCompatTextView) bindings[5]
            , (LinearLayout) bindings[0]
            , (AppCompatTextView) bindings[2]
            );
        // The root carries the binding tag; the children were found by id through the table.
        this.sheetRoot.setTag(null);
        setRootTag(root);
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
        // With no variables, every id is reported as set and the value is ignored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = -1L;
}
