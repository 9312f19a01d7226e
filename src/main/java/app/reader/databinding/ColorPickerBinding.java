/*
 * Binds the color picker layout to the view fields that FontColorBinding declares; there are no
 * data variables to evaluate. The public constructor runs mapBindings once to fill a 17-slot array
 * from the id table, and the private constructor casts those slots into the superclass fields. One
 * dirty-flag word tracks pending work: invalidateAll sets it, requestRebind schedules
 * executeBindings, and executeBindings clears it.
 */
package app.reader.databinding;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class ColorPickerBinding extends FontColorBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 16 are assigned by id; slot 0 is the root view, which mapBindings places
        // without an entry here.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_back, 1);
        sViewsWithIds.put(R.id.iv_back, 2);
        sViewsWithIds.put(R.id.tv_title, 3);
        sViewsWithIds.put(R.id.color_content_scroll, 4);
        sViewsWithIds.put(R.id.color_content_container, 5);
        sViewsWithIds.put(R.id.tv_auto_label, 6);
        sViewsWithIds.put(R.id.switch_auto, 7);
        sViewsWithIds.put(R.id.color_control_container, 8);
        sViewsWithIds.put(R.id.color_control_content, 9);
        sViewsWithIds.put(R.id.tv_color_label, 10);
        sViewsWithIds.put(R.id.hue_slider, 11);
        sViewsWithIds.put(R.id.tv_lightness_label, 12);
        sViewsWithIds.put(R.id.lightness_slider, 13);
        sViewsWithIds.put(R.id.tv_recent_label, 14);
        sViewsWithIds.put(R.id.rv_recent_colors, 15);
        sViewsWithIds.put(R.id.btn_apply_color, 16);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout4;

    /**
     * Starts with every bit set, so the binding reads as pending until its first executeBindings.
     */
    private long mDirtyFlags = -1L;

    @UiThread
    public ColorPickerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 17 is the highest slot, 16, plus one, so each mapped view has a place in the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    @SuppressLint("RestrictedApi")
    private ColorPickerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
            Object[] bindings) {
        // Arguments follow the superclass's parameter order, not slot order: the apply button from
        // slot 16 comes first and the title from slot 3 comes last. The 0 means no observable
        // local fields, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.core.widget.NestedScrollView) bindings[4]
            , (android.widget.FrameLayout) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (com.solviria.app.reader.widget.ColorGradientSliderView) bindings[11]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (com.solviria.app.reader.widget.ColorGradientSliderView) bindings[13]
            , (android.widget.LinearLayout) bindings[1]
            , (com.solviria.app.core.uicommon.widget.SelectableLinearLayout) bindings[15]
            , (android.widget.Switch) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            );
        this.rootLayout4 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the layout tag on the root, which is only needed while mapBindings locates the
        // view.
        this.rootLayout4.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only flag this binding uses; setting it forces a full rebind.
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
}
