/*
 * Binds the custom background picker layout. It maps the inflated view tree once, casts the found
 * views and passes them to the CustomBackgroundBinding constructor, then runs the data binding
 * dirty-flag cycle with nothing to bind. The static table sViewsWithIds gives each view id a slot
 * in the array that mapBindings fills, and slot 0 holds the root. The dirty flag only records that
 * a first binding pass is pending; executeBindings clears it and writes to no view.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.CustomBackgroundSliderView;

/**
 * 自定义背景选择页面的 Binding。
 */
public class BackgroundPickerBinding extends CustomBackgroundBinding {

    /**
     * The layout has no included layouts, so null tells mapBindings there are no nested bindings
     * to build.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array; slots run from 1 to 19 because slot 0
     * is kept for the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.ll_back, 1);
        sViewsWithIds.put(R.id.iv_back, 2);
        sViewsWithIds.put(R.id.tv_title, 3);
        sViewsWithIds.put(R.id.background_content_scroll, 4);
        sViewsWithIds.put(R.id.card_preview, 5);
        sViewsWithIds.put(R.id.iv_preview, 6);
        sViewsWithIds.put(R.id.iv_preview_drag, 7);
        sViewsWithIds.put(R.id.view_preview_tint, 8);
        sViewsWithIds.put(R.id.tv_drag_hint, 9);
        sViewsWithIds.put(R.id.card_upload, 10);
        sViewsWithIds.put(R.id.tv_upload_title, 11);
        sViewsWithIds.put(R.id.tv_upload_subtitle, 12);
        sViewsWithIds.put(R.id.rv_recent_images, 13);
        sViewsWithIds.put(R.id.background_picker_bottom_barrier, 14);
        sViewsWithIds.put(R.id.tv_blur_label, 15);
        sViewsWithIds.put(R.id.seek_blur, 16);
        sViewsWithIds.put(R.id.tv_opacity_label, 17);
        sViewsWithIds.put(R.id.seek_opacity, 18);
        sViewsWithIds.put(R.id.btn_apply_background, 19);
    }
    private final ConstraintLayout rootLayout;
    /**
     * Starts with all bits set; the constructor's invalidateAll then sets it to 0x1. Any non-zero
     * value means a binding pass is pending.
     */
    private long mDirtyFlags = -1L;

    public BackgroundPickerBinding(DataBindingComponent bindingComponent,
            View root) {
        // 20 is the 19 mapped ids plus the root slot. A new id given slot 20 needs this count
        // raised, or its slot falls outside the array.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }

    private BackgroundPickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order: slot 4 (the
        // scroll view) comes first and slot 1 (ll_back) is ninth. A ClassCastException here means
        // a slot holds a different view type than its cast.
        super(bindingComponent, root, 0,
                        (NestedScrollView) bindings[4],
                        (Barrier) bindings[14],
                        (MaterialButton) bindings[19],
                        (MaterialCardView) bindings[5],
                        (MaterialCardView) bindings[10],
                        (AppCompatImageView) bindings[2],
                        (AppCompatImageView) bindings[6],
                        (AppCompatImageView) bindings[7],
                        (LinearLayout) bindings[1],
                        (RecyclerView) bindings[13],
                        (CustomBackgroundSliderView) bindings[16],
                        (CustomBackgroundSliderView) bindings[18],
                        (AppCompatTextView) bindings[15],
                        (AppCompatTextView) bindings[9],
                        (AppCompatTextView) bindings[17],
                        (AppCompatTextView) bindings[3],
                        (AppCompatTextView) bindings[12],
                        (AppCompatTextView) bindings[11],
                        (View) bindings[8]
        );
        // Slot 0 is the root view; the tag that mapBindings read from it is cleared so it does not
        // stay on the view.
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        // Stores this binding as a tag on root, which lets DataBindingUtil.getBinding find it from
        // the view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only flag this binding uses: with no variables, one bit is enough to mean
            // "bind once".
            mDirtyFlags = 0x1L;
        }
        // Asks ViewDataBinding to schedule a binding pass instead of running executeBindings now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Lets executePendingBindings skip executeBindings once the flag has been cleared.
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so this never triggers a
        // rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No binding variables exist. The value is ignored and true is returned for any id.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clears the pending flag only; no view property is written.
            mDirtyFlags = 0L;
        }
    }
}
