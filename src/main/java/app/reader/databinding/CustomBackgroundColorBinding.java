/*
 * Concrete binding for the custom background color screen. A single pass over the inflated tree
 * captures the root and eleven views by ID, the views go to BaseCustomBackgroundColorBinding, and
 * the root is tagged with this binding. There are no variables or observed fields, so
 * invalidation, pending checks and executeBindings only set and clear one dirty bit.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class CustomBackgroundColorBinding extends BaseCustomBackgroundColorBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {
        includes = null;
        // Slot numbers follow registration order and start at 1, because slot 0 is the root
        // ConstraintLayout.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.ll_back, 1);
        viewsWithIds.put(R.id.iv_back, 2);
        viewsWithIds.put(R.id.tv_title, 3);
        viewsWithIds.put(R.id.color_content_scroll, 4);
        viewsWithIds.put(R.id.tv_color_label, 5);
        viewsWithIds.put(R.id.hue_slider, 6);
        viewsWithIds.put(R.id.tv_lightness_label, 7);
        viewsWithIds.put(R.id.lightness_slider, 8);
        viewsWithIds.put(R.id.tv_recent_label, 9);
        viewsWithIds.put(R.id.rv_recent_colors, 10);
        viewsWithIds.put(R.id.btn_save_color, 11);
    }
    /**
     * Root view from slot 0. It is kept only here and is not a field of the base class.
     */
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public CustomBackgroundColorBinding(DataBindingComponent bindingComponent, View root) {
        // Twelve slots: the root plus the eleven registered IDs.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includes, viewsWithIds));
    }
    /**
     * Arguments follow the base constructor's order, not slot order: btnSaveColor comes first from
     * slot 11 and tvTitle last from slot 3.
     */
    private CustomBackgroundColorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[11]
            , (androidx.core.widget.NestedScrollView) bindings[4]
            , (com.solviria.app.reader.widget.ColorGradientSliderView) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (com.solviria.app.reader.widget.ColorGradientSliderView) bindings[8]
            , (android.widget.LinearLayout) bindings[1]
            , (com.solviria.app.core.uicommon.widget.SelectableLinearLayout) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's lookup tag before setRootTag replaces it with this binding.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit is enough because nothing finer is tracked; requestRebind then schedules
                // executeBindings.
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
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is the whole bind. hasPendingBindings then reports false until the
            // next invalidateAll.
            this.dirtyFlags = 0;
        }
    }
    private  long dirtyFlags = 0xffffffffffffffffL;
}
