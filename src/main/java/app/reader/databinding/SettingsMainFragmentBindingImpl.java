/*
 * Holds the views of a settings screen whose ids name font size, font, line spacing, text color,
 * background, page-turn modes, more settings and gestures. All 64 child views are found by id and
 * handed to the superclass constructor, and the root ScrollView is kept here. Nothing is bound
 * from expressions, so invalidateAll only sets bit 0 and executeBindings only clears it. Callers
 * work with the views through the superclass fields.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.core.uicommon.widget.SelectableView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.FontSliderView;

public class SettingsMainFragmentBindingImpl extends SettingsMainFragmentBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Id-to-slot table holding 64 views in slots 1 to 64; slot 0 is left for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tv_label_font_size, 1);
        sViewsWithIds.put(R.id.fontSliderView, 2);
        sViewsWithIds.put(R.id.tv_label_font, 3);
        sViewsWithIds.put(R.id.ll_font_set, 4);
        sViewsWithIds.put(R.id.tv_font, 5);
        sViewsWithIds.put(R.id.fl_font_color_preview, 6);
        sViewsWithIds.put(R.id.iv_font_color_auto_preview, 7);
        sViewsWithIds.put(R.id.view_font_color_preview, 8);
        sViewsWithIds.put(R.id.iv_arrow_font, 9);
        sViewsWithIds.put(R.id.tv_label_line_spacing, 10);
        sViewsWithIds.put(R.id.lineSpacingLayout, 11);
        sViewsWithIds.put(R.id.lineSpacing1, 12);
        sViewsWithIds.put(R.id.lineSpacing1_icon, 13);
        sViewsWithIds.put(R.id.lineSpacing2, 14);
        sViewsWithIds.put(R.id.lineSpacing2_icon, 15);
        sViewsWithIds.put(R.id.lineSpacing3, 16);
        sViewsWithIds.put(R.id.lineSpacing3_icon, 17);
        sViewsWithIds.put(R.id.lineSpacing4, 18);
        sViewsWithIds.put(R.id.lineSpacing4_icon, 19);
        sViewsWithIds.put(R.id.lineSpacing5, 20);
        sViewsWithIds.put(R.id.tv_custom_line_spacing, 21);
        sViewsWithIds.put(R.id.lineSpacing5_icon, 22);
        sViewsWithIds.put(R.id.tv_label_color, 23);
        sViewsWithIds.put(R.id.colorLayout, 24);
        sViewsWithIds.put(R.id.color_white, 25);
        sViewsWithIds.put(R.id.color_yellow, 26);
        sViewsWithIds.put(R.id.color_green, 27);
        sViewsWithIds.put(R.id.color_blue, 28);
        sViewsWithIds.put(R.id.color_black, 29);
        sViewsWithIds.put(R.id.color_custom, 30);
        sViewsWithIds.put(R.id.iv_color_custom, 31);
        sViewsWithIds.put(R.id.iv_color_custom_selected, 32);
        sViewsWithIds.put(R.id.tv_label_background, 33);
        sViewsWithIds.put(R.id.backgroundLayout, 34);
        sViewsWithIds.put(R.id.background_color, 35);
        sViewsWithIds.put(R.id.background_image_one, 36);
        sViewsWithIds.put(R.id.iv_background_image_one, 37);
        sViewsWithIds.put(R.id.view_background_image_one_tint, 38);
        sViewsWithIds.put(R.id.background_image_two, 39);
        sViewsWithIds.put(R.id.iv_background_image_two, 40);
        sViewsWithIds.put(R.id.view_background_image_two_tint, 41);
        sViewsWithIds.put(R.id.background_custom, 42);
        sViewsWithIds.put(R.id.iv_background_custom, 43);
        sViewsWithIds.put(R.id.tv_label_page_turn, 44);
        sViewsWithIds.put(R.id.pageTurnLayout, 45);
        sViewsWithIds.put(R.id.page_turn_scroll, 46);
        sViewsWithIds.put(R.id.page_turn_scroll_icon, 47);
        sViewsWithIds.put(R.id.tv_page_turn_scroll, 48);
        sViewsWithIds.put(R.id.page_turn_around, 49);
        sViewsWithIds.put(R.id.page_turn_around_icon, 50);
        sViewsWithIds.put(R.id.tv_page_turn_around, 51);
        sViewsWithIds.put(R.id.page_turn_simulation, 52);
        sViewsWithIds.put(R.id.page_turn_simulation_icon, 53);
        sViewsWithIds.put(R.id.tv_page_turn_simulation, 54);
        sViewsWithIds.put(R.id.page_turn_cover, 55);
        sViewsWithIds.put(R.id.page_turn_cover_icon, 56);
        sViewsWithIds.put(R.id.tv_page_turn_cover, 57);
        sViewsWithIds.put(R.id.ll_more_settings, 58);
        sViewsWithIds.put(R.id.tv_more_settings, 59);
        sViewsWithIds.put(R.id.iv_arrow_more, 60);
        sViewsWithIds.put(R.id.ll_gesture_root, 61);
        sViewsWithIds.put(R.id.tv_label_gesture, 62);
        sViewsWithIds.put(R.id.ll_gesture_set, 63);
        sViewsWithIds.put(R.id.iv_arrow_gesture, 64);
    }
    /**
     * It starts at -1 so nothing reads as clean before invalidateAll() runs in the constructor.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final ScrollView mboundView0;

    public SettingsMainFragmentBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 65 slots: slot 0 is the root ScrollView and 1 to 64 come from the table above. The count
        // must grow by one with each new table entry, or the new index falls outside the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 65, sIncludes, sViewsWithIds));
    }
    private SettingsMainFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order rather than slot order: the background
        // views (35, 42, 36, 39, 34), then the color views, the font views, the arrow and image
        // views, the line spacing pairs, the rows, the page-turn pairs, the text views and the
        // last three plain views (38, 41, 8). Slot 22, lineSpacing5_icon, follows slot 20, while
        // slot 21, tv_custom_line_spacing, sits first among the text views. Example: a new view X
        // needs put(R.id.X, 65), a count of 66 and (Type) bindings[65] at its parameter's
        // position.
        super(bindingComponent, root, 0
            , (SelectableView) bindings[35]
            , (SelectableView) bindings[42]
            , (SelectableView) bindings[36]
            , (SelectableView) bindings[39]
            , (SelectableLinearLayout) bindings[34]
            , (SelectableView) bindings[29]
            , (SelectableView) bindings[28]
            , (SelectableView) bindings[30]
            , (SelectableView) bindings[27]
            , (SelectableLinearLayout) bindings[24]
            , (SelectableView) bindings[25]
            , (SelectableView) bindings[26]
            , (FrameLayout) bindings[6]
            , (FontSliderView) bindings[2]
            , (AppCompatImageView) bindings[9]
            , (AppCompatImageView) bindings[64]
            , (AppCompatImageView) bindings[60]
            , (AppCompatImageView) bindings[43]
            , (AppCompatImageView) bindings[37]
            , (AppCompatImageView) bindings[40]
            , (AppCompatImageView) bindings[31]
            , (AppCompatImageView) bindings[32]
            , (AppCompatImageView) bindings[7]
            , (SelectableView) bindings[12]
            , (AppCompatImageView) bindings[13]
            , (SelectableView) bindings[14]
            , (AppCompatImageView) bindings[15]
            , (SelectableView) bindings[16]
            , (AppCompatImageView) bindings[17]
            , (SelectableView) bindings[18]
            , (AppCompatImageView) bindings[19]
            , (SelectableView) bindings[20]
            , (AppCompatImageView) bindings[22]
            , (SelectableLinearLayout) bindings[11]
            , (LinearLayout) bindings[4]
            , (LinearLayout) bindings[61]
            , (LinearLayout) bindings[63]
            , (LinearLayout) bindings[58]
            , (SelectableView) bindings[49]
            , (AppCompatImageView) bindings[50]
            , (SelectableView) bindings[55]
            , (AppCompatImageView) bindings[56]
            , (SelectableLinearLayout) bindings[45]
            , (SelectableView) bindings[46]
            , (AppCompatImageView) bindings[47]
            , (SelectableView) bindings[52]
            , (AppCompatImageView) bindings[53]
            , (AppCompatTextView) bindings[21]
            , (AppCompatTextView) bindings[5]
            , (AppCompatTextView) bindings[33]
            , (AppCompatTextView) bindings[23]
            , (AppCompatTextView) bindings[3]
            , (AppCompatTextView) bindings[1]
            , (AppCompatTextView) bindings[62]
            , (AppCompatTextView) bindings[10]
            , (AppCompatTextView) bindings[44]
            , (AppCompatTextView) bindings[59]
            , (AppCompatTextView) bindings[51]
            , (AppCompatTextView) bindings[57]
            , (AppCompatTextView) bindings[48]
            , (AppCompatTextView) bindings[54]
            , (View) bindings[38]
            , (View) bindings[41]
            , (View) bindings[8]
            );
        // Slot 0 is the root, kept in this class rather than the superclass; its tag is cleared
        // once captured.
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Requests the first rebind only after the root field is assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0 is the only flag used; both the initial -1 and 1 read as pending.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With 0 observable fields passed to the super call, no field change ever arrives.
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any variable id is reported as handled and nothing is stored, so setting a variable
        // never changes the views.
        return true;
    }

    @Override
    protected void executeBindings() {
        // Nothing to bind: the pass only marks the binding clean.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True only between invalidateAll and the next executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

}
