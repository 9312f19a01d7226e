/*
 * Concrete binding for the navigator layout. mapBindings fills a three-slot array with the
 * MaterialCardView root at slot 0 and the two text views at slots 1 and 2. The private constructor
 * hands them to TtsNavigatorBinding as goBackTv, playHereTv and cardRoot. It then clears the
 * root's tag, registers the binding on the root and requests a first bind, which only resets the
 * dirty flag.
 */
package app.reader.databinding;

import android.view.View;

public class TtsNavigatorBindingImpl extends TtsNavigatorBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(com.solviria.app.reader.R.id.goBackTv, 1);
        sViewsWithIds.put(com.solviria.app.reader.R.id.playHereTv, 2);
    }

    public TtsNavigatorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private TtsNavigatorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0, the root, goes last because cardRoot is the last parameter; the order here
        // follows the parameters, not the slots.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (com.google.android.material.card.MaterialCardView) bindings[0]
            );
        // Relies on super having already stored the root in cardRoot.
        this.cardRoot.setTag(null);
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
        // Any id is accepted and ignored, since the layout has no variables.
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
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
