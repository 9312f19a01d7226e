/*
 * Concrete binding for a playback settings panel, with no variables or expressions. A static table
 * maps thirty-four view ids to slots 1 to 34. mapBindings fills a thirty-five-slot array with the
 * root ConstraintLayout in slot 0, and the private constructor casts the slots and passes them to
 * the ReaderMarginSettingsBinding constructor by position. The dirty flag starts fully set, is set
 * to 1 by invalidateAll and is cleared by executeBindings, which updates no view. The binding
 * therefore supplies only view references.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ScaleRuleView;

/**
 * PlaybackSettingsBindingImpl - 播放设置面板绑定
 */
public class PlaybackSettingsBindingImpl extends ReaderMarginSettingsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Slots run in the order listed: close button and title, scroll area, speed card with its
        // icon, labels and scale ruler, the audio quality card and its options, then the timer,
        // loop, background music and display cards, each with a title, summary and arrow. The
        // private constructor must read the same indices.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.img_slide_close, 1);
        sViewsWithIds.put(R.id.tv_playback_settings_title, 2);
        sViewsWithIds.put(R.id.scroll_content, 3);
        sViewsWithIds.put(R.id.speed_card, 4);
        sViewsWithIds.put(R.id.iv_speed, 5);
        sViewsWithIds.put(R.id.tv_speed_label, 6);
        sViewsWithIds.put(R.id.tv_speed, 7);
        sViewsWithIds.put(R.id.scale_rule_view, 8);
        sViewsWithIds.put(R.id.audio_quality_card, 9);
        sViewsWithIds.put(R.id.tv_audio_quality_title, 10);
        sViewsWithIds.put(R.id.iv_audio_quality_premium, 11);
        sViewsWithIds.put(R.id.tv_audio_quality_status, 12);
        sViewsWithIds.put(R.id.audio_quality_options, 13);
        sViewsWithIds.put(R.id.audio_quality_high_option, 14);
        sViewsWithIds.put(R.id.tv_audio_quality_high, 15);
        sViewsWithIds.put(R.id.iv_audio_quality_help, 16);
        sViewsWithIds.put(R.id.tv_audio_quality_standard, 17);
        sViewsWithIds.put(R.id.tv_audio_quality_hint, 18);
        sViewsWithIds.put(R.id.timer_setting_card, 19);
        sViewsWithIds.put(R.id.tv_timer_title, 20);
        sViewsWithIds.put(R.id.tv_timer_summary, 21);
        sViewsWithIds.put(R.id.iv_timer_arrow, 22);
        sViewsWithIds.put(R.id.loop_playback_card, 23);
        sViewsWithIds.put(R.id.tv_loop_playback_title, 24);
        sViewsWithIds.put(R.id.tv_loop_playback_summary, 25);
        sViewsWithIds.put(R.id.iv_loop_playback_arrow, 26);
        sViewsWithIds.put(R.id.background_music_card, 27);
        sViewsWithIds.put(R.id.tv_background_music_title, 28);
        sViewsWithIds.put(R.id.tv_background_music_summary, 29);
        sViewsWithIds.put(R.id.iv_background_music_arrow, 30);
        sViewsWithIds.put(R.id.display_setting_card, 31);
        sViewsWithIds.put(R.id.tv_display_setting_title, 32);
        sViewsWithIds.put(R.id.tv_display_setting_summary, 33);
        sViewsWithIds.put(R.id.iv_display_setting_arrow, 34);
    }

    /**
     * Kept so its tag can be cleared in the constructor. Nothing else reads it.
     */
    private final ConstraintLayout mRootLayout;

    /**
     * -1 sets every bit, so hasPendingBindings returns true from construction until the first
     * pass.
     */
    private long mDirtyFlags = -1L;

    public PlaybackSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 35 is the root slot plus the 34 mapped ids. An id given a slot of 35 or more would fall
        // outside the array.
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 35, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Uses the same lock as hasPendingBindings and executeBindings, so the flag is not
            // read while it is being changed.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts every variable id without storing anything.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are registered, since the field count is 0, so no field change ever makes
        // the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only clears the flag. No view is touched during the binding pass.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    private PlaybackSettingsBindingImpl(DataBindingComponent bindingComponent,
                                         View root, Object[] bindings) {
        // The casts follow the superclass's parameter order, not slot order. For example, slot 9
        // (audio_quality_card) is the first argument and slot 1 (img_slide_close) the sixth. Six
        // MaterialCardView, seven AppCompatImageView and sixteen AppCompatTextView slots share
        // types, so a slot put in the wrong position still compiles but binds the wrong view.
        super(bindingComponent, root, 0,
                (MaterialCardView) bindings[9], (FrameLayout) bindings[14], (LinearLayout) bindings[13],
                (MaterialCardView) bindings[27], (MaterialCardView) bindings[31], (FrameLayout) bindings[1],
                (AppCompatImageView) bindings[16], (AppCompatImageView) bindings[11],
                (AppCompatImageView) bindings[30], (AppCompatImageView) bindings[34],
                (AppCompatImageView) bindings[26], (AppCompatImageView) bindings[5],
                (AppCompatImageView) bindings[22], (MaterialCardView) bindings[23],
                (ScaleRuleView) bindings[8], (NestedScrollView) bindings[3],
                (MaterialCardView) bindings[4], (MaterialCardView) bindings[19],
                (AppCompatTextView) bindings[15], (AppCompatTextView) bindings[18],
                (AppCompatTextView) bindings[17], (AppCompatTextView) bindings[12],
                (AppCompatTextView) bindings[10], (AppCompatTextView) bindings[29],
                (AppCompatTextView) bindings[28], (AppCompatTextView) bindings[33],
                (AppCompatTextView) bindings[32], (AppCompatTextView) bindings[25],
                (AppCompatTextView) bindings[24], (AppCompatTextView) bindings[2],
                (AppCompatTextView) bindings[7], (AppCompatTextView) bindings[6],
                (AppCompatTextView) bindings[21], (AppCompatTextView) bindings[20]
        );
        this.mRootLayout = (ConstraintLayout) bindings[0];
        // Clears the layout tag the library read while mapping. setRootTag then stores this
        // binding on the root, so it can later be looked up from the view.
        this.mRootLayout.setTag(null);

        setRootTag(root);
        // Marks all flags dirty and schedules the first binding pass.
        invalidateAll();
    }
}
