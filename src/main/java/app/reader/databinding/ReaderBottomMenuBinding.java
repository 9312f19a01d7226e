/*
 * Binds the reader's bottom playback menu. The static table places twenty-one view ids in slots 3
 * to 23. Slots 0 to 2 hold the tagged root, an offline red dot kept in this class, and a second
 * red dot passed to TtsPlayerBinding; the constructor hands twenty-two views to the parent. The
 * only variable is loading: setting it marks bit 1 and requests a rebind, while invalidateAll sets
 * bit 2. executeBindings then shows or hides the offline red dot and picks its key from loading.
 * It binds the speed red dot to a fixed key only on a full refresh.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.TtsLoading;
import com.solviria.app.reader.widget.voice.VoiceAvatar;
import com.solviria.mid.commonbiz.reddot.RedDotBindingAdapter;
import com.solviria.mid.commonbiz.reddot.RedDotView;

public class ReaderBottomMenuBinding extends TtsPlayerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewIds;

    @NonNull
    private final LinearLayout rootLayout;

    /**
     * Bit 1 means loading changed and bit 2 means a full refresh; both are read and cleared under
     * the object's lock.
     */
    private long dirtyFlags;

    /**
     * This is the slot 1 view. Unlike the other red dot it is not given to the parent, so only
     * this class updates it.
     */
    private final RedDotView offlineTtsRedDot;

    static {
        SparseIntArray keyedArrays = new SparseIntArray();
        keyedArrays.put(R.id.iv_shadow, 3);
        keyedArrays.put(R.id.ll_seek_bar, 4);
        keyedArrays.put(R.id.prevChapterTv, 5);
        keyedArrays.put(R.id.currentDurationTv, 6);
        keyedArrays.put(R.id.seekbar, 7);
        keyedArrays.put(R.id.nextChapterTv, 8);
        keyedArrays.put(R.id.leftDurationTv, 9);
        keyedArrays.put(R.id.cl_menu, 10);
        keyedArrays.put(R.id.fl_play_pause, 11);
        keyedArrays.put(R.id.iv_play_pause, 12);
        keyedArrays.put(R.id.tts_loading, 13);
        keyedArrays.put(R.id.ll_voice, 14);
        keyedArrays.put(R.id.iv_country, 15);
        keyedArrays.put(R.id.iv_tts_previous, 16);
        keyedArrays.put(R.id.iv_tts_next, 17);
        keyedArrays.put(R.id.ll_speed, 18);
        keyedArrays.put(R.id.playback_settings_circle, 19);
        keyedArrays.put(R.id.playback_settings_content, 20);
        keyedArrays.put(R.id.playback_settings_icon, 21);
        keyedArrays.put(R.id.tv_speed, 22);
        keyedArrays.put(R.id.tv_label_speed, 23);
        viewIds = keyedArrays;
    }

    public ReaderBottomMenuBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 24 slots: 0 to 2 come from layout tags and 3 to 23 from viewIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 24, includes, viewIds));
    }

    private ReaderBottomMenuBinding(DataBindingComponent bindings, View root, Object[] bindView) {
        super(bindings, root, 0, (FrameLayout) bindView[10], (AppCompatTextView) bindView[6], (FrameLayout) bindView[11], (VoiceAvatar) bindView[15], (AppCompatImageView) bindView[12], (View) bindView[3], (ImageView) bindView[17], (ImageView) bindView[16], (AppCompatTextView) bindView[9], (LinearLayout) bindView[4], (FrameLayout) bindView[18], (FrameLayout) bindView[14], (AppCompatTextView) bindView[8], (FrameLayout) bindView[19], (FrameLayout) bindView[20], (ImageView) bindView[21], (AppCompatTextView) bindView[5], (AppCompatSeekBar) bindView[7], (TtsLoading) bindView[13], (AppCompatTextView) bindView[23], (TextView) bindView[22], (RedDotView) bindView[2]);
        this.dirtyFlags = -1;
        LinearLayout linearLayout = (LinearLayout) bindView[0];
        this.rootLayout = linearLayout;
        linearLayout.setTag(null);
        RedDotView redDotView = (RedDotView) bindView[1];
        this.offlineTtsRedDot = redDotView;
        redDotView.setTag(null);
        // redDotView is the parent's field, set by the super call from slot 2.
        this.redDotView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean z = true;
        if (BR.loading == variableId) {
            // The cast unboxes into a boolean, so a null value throws NullPointerException.
            setLoading((Boolean) variable);
        } else {
            z = false;
        }
        return z;
    }

    @Override
    public void setLoading(boolean loading) {
        this.mLoading = loading;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.loading);
        super.requestRebind();

    }

    @Override
    protected boolean onFieldChange(int localFieldId,
                                       Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        boolean isLoading;
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean loading = this.mLoading;
        String offlineTtsRedDotKey = null;
        // With neither bit set nothing below runs, so this false is never applied to a view.
        if ((dirtyFlags & 3) == 0) {
            isLoading = false;
        } else {
            if ((dirtyFlags & 3) != 0) {
                if (loading) {
                    dirtyFlags |= 40;
                } else {
                    dirtyFlags |= 20;
                }
            }
            if (loading) {
                isLoading = true;
            } else {
                isLoading = false;
            }
            if (loading) {
                // Example: loading true gives this key and makes the dot INVISIBLE; loading false
                // leaves the key null and makes the dot GONE.
                offlineTtsRedDotKey = "reader/bottom_menu/offline_tts_entry";
            }
        }
        if ((dirtyFlags & 3) != 0) {
            this.offlineTtsRedDot.setVisibility(isLoading ? View.INVISIBLE : View.GONE);
            RedDotBindingAdapter.bindRedDot(this.offlineTtsRedDot, offlineTtsRedDotKey);
        }
        // Needs bit 2, so the speed dot is bound after construction and after each invalidateAll,
        // but not on a change to loading alone.
        if ((2 & dirtyFlags) != 0) {
            RedDotBindingAdapter.bindRedDot(this.redDotView, "reader/bottom_menu/speed");
        }
    }

}
