/*
 * Binds a timer dialog layout of 26 views with no variables or expressions. The constructor maps
 * the views into a 26-slot array and hands them to ScaleRuleSettingsBinding in that class's
 * parameter order. It then clears slot 0's tag, attaches itself to the root view and queues a
 * pass. A single invalidate-all bit drives the rebind cycle, and executeBindings only clears it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ScaleRuleView;

public class TimerDialogBinding extends ScaleRuleSettingsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewIds;
    static {
        sIncludes = null;
        // Ids fill slots 1 to 25. Slot 0, the ConstraintLayout whose tag the constructor clears,
        // is located by mapBindings from its tag.
        sViewIds = new SparseIntArray();
        sViewIds.put(R.id.img_slide_close, 1);
        sViewIds.put(R.id.iv_timer_back, 2);
        sViewIds.put(R.id.tv_timer_title, 3);
        sViewIds.put(R.id.tv_timer_countdown, 4);
        sViewIds.put(R.id.chapter_stop_card, 5);
        sViewIds.put(R.id.iv_stop_after_chapter, 6);
        sViewIds.put(R.id.tv_stop_after_chapter, 7);
        sViewIds.put(R.id.timer_switch, 8);
        sViewIds.put(R.id.timer_presets, 9);
        sViewIds.put(R.id.card_timer_off, 10);
        sViewIds.put(R.id.tv_timer_off_num, 11);
        sViewIds.put(R.id.tv_timer_off_unit, 12);
        sViewIds.put(R.id.card_timer_30, 13);
        sViewIds.put(R.id.tv_timer_30_num, 14);
        sViewIds.put(R.id.tv_timer_30_unit, 15);
        sViewIds.put(R.id.card_timer_60, 16);
        sViewIds.put(R.id.tv_timer_60_num, 17);
        sViewIds.put(R.id.tv_timer_60_unit, 18);
        sViewIds.put(R.id.card_timer_120, 19);
        sViewIds.put(R.id.tv_timer_120_num, 20);
        sViewIds.put(R.id.tv_timer_120_unit, 21);
        sViewIds.put(R.id.card_timer_180, 22);
        sViewIds.put(R.id.tv_timer_180_num, 23);
        sViewIds.put(R.id.tv_timer_180_unit, 24);
        sViewIds.put(R.id.scale_rule_view, 25);
    }

    public TimerDialogBinding(DataBindingComponent bindingComponent, View root) {
        // 26 covers slots 0 through 25.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 26, sIncludes, sViewIds));
    }
    private TimerDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are not passed in order: the first five MaterialCardView arguments come from slots
        // 19, 22, 13, 16 and 10. Thirteen AppCompatTextView arguments follow one another.
        // Same-typed arguments can be swapped with no compile error, so edits must keep each slot
        // with its parameter.
        super(bindingComponent, root, 0
            , (MaterialCardView) bindings[19]
            , (MaterialCardView) bindings[22]
            , (MaterialCardView) bindings[13]
            , (MaterialCardView) bindings[16]
            , (MaterialCardView) bindings[10]
            , (MaterialCardView) bindings[5]
            , (FrameLayout) bindings[1]
            , (AppCompatImageView) bindings[6]
            , (AppCompatImageView) bindings[2]
            , (ConstraintLayout) bindings[0]
            , (ScaleRuleView) bindings[25]
            , (ConstraintLayout) bindings[9]
            , (Switch) bindings[8]
            , (AppCompatTextView) bindings[7]
            , (AppCompatTextView) bindings[20]
            , (AppCompatTextView) bindings[21]
            , (AppCompatTextView) bindings[23]
            , (AppCompatTextView) bindings[24]
            , (AppCompatTextView) bindings[14]
            , (AppCompatTextView) bindings[15]
            , (AppCompatTextView) bindings[17]
            , (AppCompatTextView) bindings[18]
            , (AppCompatTextView) bindings[4]
            , (AppCompatTextView) bindings[11]
            , (AppCompatTextView) bindings[12]
            , (AppCompatTextView) bindings[3]
        );
        ((ConstraintLayout) bindings[0]).setTag(null);

        // Runs after slot 0's tag is cleared: attaches this binding to the root view, then queues
        // the first pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning the sole bit, 0x1, marks the whole binding dirty.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True until executeBindings clears the mask, including right after construction.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
            // Accepts any id and stores nothing, as executeBindings reads no variable.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With 0 observed fields, no field change is ever reported.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The pass is only this reset; none of the mapped views is changed.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): invalidate all
    flag mapping end*/
}
