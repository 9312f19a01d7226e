/*
 * Binds a panel whose root is a DragToDismissLayout holding a blank view, a card with a down-arrow
 * frame, and two text options. The view fields live in BaseDraggableCardBinding. This class maps
 * five ids into slots 1 to 5, passes them on with the root as slot 0, and clears the tag. There
 * are no variables, so setVariable, onFieldChange and executeBindings carry no data.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.R;

public class DragDismissPickerBinding extends BaseDraggableCardBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.blankView, 1);
        sViewsWithIds.put(R.id.panelCardView, 2);
        sViewsWithIds.put(R.id.draggableDownArrowLayout, 3);
        sViewsWithIds.put(R.id.albumTv, 4);
        sViewsWithIds.put(R.id.cameraTv, 5);
    }

    public DragDismissPickerBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: the root plus the five ids listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private DragDismissPickerBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The root at slot 0 is cast to DragToDismissLayout, so the layout's top element must be
        // that type or construction throws ClassCastException. albumTv (slot 4) and cameraTv (slot
        // 5) go in as the first and third arguments.
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
                , (android.view.View) bindings[1]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
                , (android.widget.FrameLayout) bindings[3]
                , (com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout) bindings[0]
                , (com.google.android.material.card.MaterialCardView) bindings[2]
        );
        // The tag on dismissLayout is cleared before setRootTag stores this binding on the root
        // view.
        this.dismissLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only bit this class uses; hasPendingBindings reports true from here
                // until executeBindings resets it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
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
