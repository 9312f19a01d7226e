/*
 * Binds a selectable source card that has no variables. Its MaterialCardView root holds a
 * container with icon, title and selected-mark views, plus a divider and an input field for
 * another option. mapBindings fills seven slots, with the card in slot 0 and six id-mapped views
 * in slots 1 to 6. The constructor hands these to OnboardingSourceBinding, whose sourceCard field
 * receives the root. Rebinding only clears the dirty flag, so this binding writes no values into
 * the views.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

public class SourceOptionBinding extends OnboardingSourceBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.source_option_container, 1);
        sViewsWithIds.put(com.solviria.app.R.id.source_icon_view, 2);
        sViewsWithIds.put(com.solviria.app.R.id.source_title_view, 3);
        sViewsWithIds.put(com.solviria.app.R.id.source_selected_view, 4);
        sViewsWithIds.put(com.solviria.app.R.id.other_input_divider, 5);
        sViewsWithIds.put(com.solviria.app.R.id.other_input_view, 6);
    }

    public SourceOptionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Seven slots: the tagged card root plus the six ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private SourceOptionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are in superclass order: divider from slot 5, input 6, card 0, icon 2,
        // container 1, selected mark 4 and title 3.
        super(bindingComponent, root, 0
            , (View) bindings[5]
            , (AppCompatEditText) bindings[6]
            , (MaterialCardView) bindings[0]
            , (AppCompatImageView) bindings[2]
            , (ConstraintLayout) bindings[1]
            , (AppCompatImageView) bindings[4]
            , (AppCompatTextView) bindings[3]
            );
        // The card is the tagged root; the other views were located by id.
        this.sourceCard.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag, and it stands for a full rebind.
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
        // Every id is reported as set, and the value is discarded.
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
