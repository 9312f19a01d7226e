/*
 * Holds the views of a guide dialog and binds no data. The root ConstraintLayout is kept here, and
 * the eleven id-located views go to the base class. Those views include two cards, two guidelines,
 * a banner with a rectangle indicator, a list and two buttons. The dirty flag only records whether
 * executeBindings has run since the last invalidateAll.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

public class GuideDialogBinding extends BannerBaseBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root. Slots 1 to 11 come from these ids. Insertion order does not matter
        // because the array is keyed by view id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guide_dialog_top, 1);
        sViewsWithIds.put(R.id.source_dialog_top, 2);
        sViewsWithIds.put(R.id.guide_card, 3);
        sViewsWithIds.put(R.id.guide_banner, 4);
        sViewsWithIds.put(R.id.guide_indicator, 5);
        sViewsWithIds.put(R.id.next_btn, 6);
        sViewsWithIds.put(R.id.source_card, 7);
        sViewsWithIds.put(R.id.source_description_view, 9);
        sViewsWithIds.put(R.id.source_recycler_view, 10);
        sViewsWithIds.put(R.id.source_title_view, 8);
        sViewsWithIds.put(R.id.source_next_btn, 11);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout root;
    // variables
    private long mDirtyFlags = -1L;

    public GuideDialogBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Requests 12 slots, covering indices 0 to 11.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private GuideDialogBinding(DataBindingComponent bindingComponent, View root0, Object[] bindings) {
        // A local field count of 0 means nothing is observed. The arguments pick slots in the base
        // constructor's parameter order, not in slot order.
        super(bindingComponent, root0, 0, (com.youth.banner.Banner) bindings[4]
            , (com.google.android.material.card.MaterialCardView) bindings[3]
            , (androidx.constraintlayout.widget.Guideline) bindings[1]
            , (com.youth.banner.indicator.RectangleIndicator) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (com.google.android.material.card.MaterialCardView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.constraintlayout.widget.Guideline) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            );
        this.root = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root0);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting 0x1 makes hasPendingBindings true until the next executeBindings.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables exist, so field changes are ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only the flag is cleared. After that, hasPendingBindings reports false.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
