/*
 * Wires a filter layout that has no binding variables to the typed view fields of
 * VoiceFilterDialogBinding. These fields cover three FlexboxLayout groups under text titles, two
 * MaterialCardViews, a NestedScrollView and a FrameLayout. mapBindings fills a thirteen-slot array
 * from the id table, and the private constructor casts the slots in the parent's order and holds
 * the root ConstraintLayout. Every rebind only resets the dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

public class FilterSheetBindingImpl extends VoiceFilterDialogBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The twelve ids take slots 1 to 12 and the root takes slot 0, which gives the count of 13
        // passed to mapBindings. A slot with no matching view stays null, and its cast passes the
        // null through.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.view_drag_handle, 1);
        sViewsWithIds.put(R.id.scroll_filter_content, 2);
        sViewsWithIds.put(R.id.tv_gender_title, 3);
        sViewsWithIds.put(R.id.flex_gender, 4);
        sViewsWithIds.put(R.id.tv_texture_title, 5);
        sViewsWithIds.put(R.id.flex_texture, 6);
        sViewsWithIds.put(R.id.tv_scene_title, 7);
        sViewsWithIds.put(R.id.flex_scene, 8);
        sViewsWithIds.put(R.id.layout_actions, 9);
        sViewsWithIds.put(R.id.card_reset, 10);
        sViewsWithIds.put(R.id.card_confirm, 11);
        sViewsWithIds.put(R.id.tv_confirm, 12);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FilterSheetBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FilterSheetBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot order follows the parent's parameters, not the id table: card_confirm (11)
        // comes before card_reset (10), and the flex groups run gender 4, scene 8, texture 6. A
        // MidThicknessTextView takes slot 12, so if that view's class changes in the layout, this
        // cast fails at construction.
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[11]
            , (com.google.android.material.card.MaterialCardView) bindings[10]
            , (com.google.android.flexbox.FlexboxLayout) bindings[4]
            , (com.google.android.flexbox.FlexboxLayout) bindings[8]
            , (com.google.android.flexbox.FlexboxLayout) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (androidx.core.widget.NestedScrollView) bindings[2]
            , (com.solviria.app.core.uicommon.widget.MidThicknessTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (android.widget.FrameLayout) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only flag 0 exists, so invalidating means setting it; requestRebind then
                // schedules executeBindings unless a pass is already pending.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/
}
