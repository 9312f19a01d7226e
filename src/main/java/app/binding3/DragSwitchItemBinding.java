/*
 * Holds the views of a draggable row with a title and a visibility switch: a drag handle, a title,
 * a frame around the switch and the switch itself, with a card at the root. It declares no
 * variables, so executeBindings only clears its dirty flag and pushes no data. The views are
 * reached through the fields its parent type receives.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

public class DragSwitchItemBinding extends ManageSectionItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Five views in all: the card root is index 0, and these four are found by id at indices 1
        // to 4.
        sViewsWithIds.put(com.solviria.app.R.id.iv_drag, 1);
        sViewsWithIds.put(com.solviria.app.R.id.tv_title, 2);
        sViewsWithIds.put(com.solviria.app.R.id.fl_switch, 3);
        sViewsWithIds.put(com.solviria.app.R.id.switch_visible, 4);
    }
    private final MaterialCardView card;

    private long dirtyFlags = -1;
    public DragSwitchItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DragSwitchItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The views are passed in the parent's constructor order, which differs from their index
        // order: frame 3, handle 1, switch 4, title 2.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[3]
            , (AppCompatImageView) bindings[1]
            , (SwitchCompat) bindings[4]
            , (AppCompatTextView) bindings[2]
            );
        this.card = (MaterialCardView) bindings[0];
        this.card.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The single bit 0x1 stands for a full rebind, which here does nothing but clear
                // the flag.
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns true for any id and stores nothing, so every variable is accepted and ignored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
