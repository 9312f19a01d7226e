/*
 * Concrete binding for the reader's more-settings layout. It pairs a thirty-three-entry id table
 * with the thirty-four view fields of FragmentReaderMoreSettingsBinding. mapBindings fills a
 * thirty-four-slot array, with the root ConstraintLayout in slot 0 and the table's views in slots
 * 1 to 33. The private constructor passes each slot to the base constructor in field order. There
 * are no variables or expressions, so the dirty-flag cycle runs but executeBindings changes no
 * view, and callers work through the fields.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * ReaderMoreSettingsBindingImpl - 阅读器更多设置面板绑定实现
 */
public class ReaderMoreSettingsBindingImpl extends FragmentReaderMoreSettingsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each number is a slot index and must match the index cast for the same view in the
        // private constructor. For example, switch_tap_page_turn is 17 here and is read as
        // bindings[17] there.
        sViewsWithIds.put(R.id.ll_back, 1);
        sViewsWithIds.put(R.id.iv_back, 2);
        sViewsWithIds.put(R.id.tv_title, 3);
        sViewsWithIds.put(R.id.nsv_more_settings, 4);
        sViewsWithIds.put(R.id.tv_typesetting_label, 5);
        sViewsWithIds.put(R.id.ll_align_both_ends, 6);
        sViewsWithIds.put(R.id.tv_align_both_ends, 7);
        sViewsWithIds.put(R.id.switch_align_both_ends, 8);
        sViewsWithIds.put(R.id.ll_first_line_indent, 9);
        sViewsWithIds.put(R.id.tv_first_line_indent, 10);
        sViewsWithIds.put(R.id.switch_first_line_indent, 11);
        sViewsWithIds.put(R.id.divider_typesetting, 12);
        sViewsWithIds.put(R.id.tv_page_operation_label, 13);
        sViewsWithIds.put(R.id.ll_tap_page_turn, 14);
        sViewsWithIds.put(R.id.tv_tap_page_turn, 15);
        sViewsWithIds.put(R.id.tv_tap_page_turn_desc, 16);
        sViewsWithIds.put(R.id.switch_tap_page_turn, 17);
        sViewsWithIds.put(R.id.ll_one_hand_mode, 18);
        sViewsWithIds.put(R.id.tv_one_hand_mode, 19);
        sViewsWithIds.put(R.id.tv_one_hand_mode_desc, 20);
        sViewsWithIds.put(R.id.switch_one_hand_mode, 21);
        sViewsWithIds.put(R.id.ll_volume_key_page_turn, 22);
        sViewsWithIds.put(R.id.tv_volume_key_page_turn, 23);
        sViewsWithIds.put(R.id.switch_volume_key_page_turn, 24);
        sViewsWithIds.put(R.id.divider_page_operation, 25);
        sViewsWithIds.put(R.id.tv_common_label, 26);
        sViewsWithIds.put(R.id.ll_reading_display, 27);
        sViewsWithIds.put(R.id.tv_reading_display, 28);
        sViewsWithIds.put(R.id.iv_reading_display_arrow, 29);
        sViewsWithIds.put(R.id.ll_lock_screen_time, 30);
        sViewsWithIds.put(R.id.tv_lock_screen_time, 31);
        sViewsWithIds.put(R.id.tv_lock_screen_time_value, 32);
        sViewsWithIds.put(R.id.iv_lock_screen_time_arrow, 33);
    }

    /**
     * -1 sets every bit, so the binding reports pending work until the first pass clears it.
     */
    private long mDirtyFlags = -1L;
    public ReaderMoreSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 34 slots: the root at 0 plus the 33 ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 34, sIncludes, sViewsWithIds));
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Written under the object lock shared with hasPendingBindings and
                // executeBindings.
                mDirtyFlags = 1L;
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
        // Returns true for any id, though this layout stores no variables.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With a local field count of 0, no observable is registered, so this never reports a
        // change.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is the whole pass, because no expression updates any view.
            mDirtyFlags = 0;
        }
    }

    /**
     * Reached only through the public constructor, which supplies the array that mapBindings
     * built.
     */
    private ReaderMoreSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The trailing comments give the id for each slot. The order follows the
        // FragmentReaderMoreSettingsBinding constructor, not slot order, so edit both together.
        super(bindingComponent, root, 0
            , (ConstraintLayout) bindings[0]  // root
            , (View) bindings[25]   // divider_page_operation
            , (View) bindings[12]   // divider_typesetting
            , (AppCompatImageView) bindings[2]  // iv_back
            , (AppCompatImageView) bindings[33]  // iv_lock_screen_time_arrow
            , (AppCompatImageView) bindings[29]  // iv_reading_display_arrow
            , (LinearLayout) bindings[6]  // ll_align_both_ends
            , (LinearLayout) bindings[1]  // ll_back
            , (LinearLayout) bindings[9]  // ll_first_line_indent
            , (LinearLayout) bindings[30]  // ll_lock_screen_time
            , (LinearLayout) bindings[18]  // ll_one_hand_mode
            , (LinearLayout) bindings[27]  // ll_reading_display
            , (LinearLayout) bindings[14]  // ll_tap_page_turn
            , (LinearLayout) bindings[22]  // ll_volume_key_page_turn
            , (NestedScrollView) bindings[4]  // nsv_more_settings
            , (Switch) bindings[8]  // switch_align_both_ends
            , (Switch) bindings[11]  // switch_first_line_indent
            , (Switch) bindings[21]  // switch_one_hand_mode
            , (Switch) bindings[17]  // switch_tap_page_turn
            , (Switch) bindings[24]  // switch_volume_key_page_turn
            , (AppCompatTextView) bindings[7]  // tv_align_both_ends
            , (AppCompatTextView) bindings[26]  // tv_common_label
            , (AppCompatTextView) bindings[10]  // tv_first_line_indent
            , (AppCompatTextView) bindings[31]  // tv_lock_screen_time
            , (AppCompatTextView) bindings[32]  // tv_lock_screen_time_value
            , (AppCompatTextView) bindings[19]  // tv_one_hand_mode
            , (AppCompatTextView) bindings[20]  // tv_one_hand_mode_desc
            , (AppCompatTextView) bindings[13]  // tv_page_operation_label
            , (AppCompatTextView) bindings[28]  // tv_reading_display
            , (AppCompatTextView) bindings[15]  // tv_tap_page_turn
            , (AppCompatTextView) bindings[16]  // tv_tap_page_turn_desc
            , (AppCompatTextView) bindings[3]  // tv_title
            , (AppCompatTextView) bindings[5]  // tv_typesetting_label
            , (AppCompatTextView) bindings[23]  // tv_volume_key_page_turn
            );
        // rootLayout is the inherited field, filled from slot 0 by the super call. Its layout tag
        // is cleared before setRootTag records this binding on the root view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules the first binding pass.
        invalidateAll();
    }
}
