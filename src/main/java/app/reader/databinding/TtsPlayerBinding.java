/*
 * Abstract binding for a text-to-speech player view. It holds twenty-two final view references:
 * play, previous and next controls, cover and avatar, title, time, duration, size and progress
 * text, a seek bar, a loading view, status text and a red dot. It also has one loading flag. The
 * protected constructor assigns the views by position, and setLoading is left for the concrete
 * subclass to implement.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.widget.TtsLoading;
import com.solviria.app.reader.widget.voice.VoiceAvatar;
import com.solviria.mid.commonbiz.reddot.RedDotView;

/**
 * TtsPlayerBinding - TTS 播放器绑定
 */
public abstract class TtsPlayerBinding extends ViewDataBinding {

    /**
     * Six FrameLayout fields (play, cover, left, right, buffer and progress) are containers. The
     * binding sets no listeners on them.
     */
    public final FrameLayout playFrame;

    public final AppCompatTextView titleView;

    public final FrameLayout coverFrame;

    public final VoiceAvatar avatarView;

    public final AppCompatImageView playIcon;

    public final View dividerView;

    public final ImageView prevIcon;

    public final ImageView nextIcon;

    public final AppCompatTextView timeView;

    public final LinearLayout controlsLayout;

    public final FrameLayout leftFrame;

    public final FrameLayout rightFrame;

    public final AppCompatTextView durationView;

    public final FrameLayout bufferFrame;

    public final FrameLayout progressFrame;

    public final ImageView speedIcon;

    public final AppCompatTextView progressText;

    /**
     * The binding sets no range or position on this seek bar, so its max and progress come from
     * the layout or the caller.
     */
    public final AppCompatSeekBar progressBar;

    public final TtsLoading loadingView;

    public final AppCompatTextView sizeText;

    public final TextView statusText;

    public final RedDotView redDotView;

    /**
     * Loading variable for subclasses. This class never assigns it, so it stays false until a
     * subclass sets it.
     */
    protected boolean mLoading;

    /**
     * Parameters are positional: six FrameLayout, five AppCompatTextView and three ImageView share
     * types. A swapped argument of the same type compiles but binds the wrong view, so the
     * subclass call must keep this order.
     */
    protected TtsPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                FrameLayout playFrame,
                                AppCompatTextView titleView,
                                FrameLayout coverFrame,
                                VoiceAvatar avatarView,
                                AppCompatImageView playIcon,
                                View dividerView,
                                ImageView prevIcon,
                                ImageView nextIcon,
                                AppCompatTextView timeView,
                                LinearLayout controlsLayout,
                                FrameLayout leftFrame,
                                FrameLayout rightFrame,
                                AppCompatTextView durationView,
                                FrameLayout bufferFrame,
                                FrameLayout progressFrame,
                                ImageView speedIcon,
                                AppCompatTextView progressText,
                                AppCompatSeekBar progressBar,
                                TtsLoading loadingView,
                                AppCompatTextView sizeText,
                                TextView statusText,
                                RedDotView redDotView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.playFrame = playFrame;
        this.titleView = titleView;
        this.coverFrame = coverFrame;
        this.avatarView = avatarView;
        this.playIcon = playIcon;
        this.dividerView = dividerView;
        this.prevIcon = prevIcon;
        this.nextIcon = nextIcon;
        this.timeView = timeView;
        this.controlsLayout = controlsLayout;
        this.leftFrame = leftFrame;
        this.rightFrame = rightFrame;
        this.durationView = durationView;
        this.bufferFrame = bufferFrame;
        this.progressFrame = progressFrame;
        this.speedIcon = speedIcon;
        this.progressText = progressText;
        this.progressBar = progressBar;
        this.loadingView = loadingView;
        this.sizeText = sizeText;
        this.statusText = statusText;
        this.redDotView = redDotView;
    }

    /**
     * Abstract, so the concrete binding decides how the flag is stored and when views refresh.
     * Callers pass the loading state here rather than writing mLoading directly.
     */
    public abstract void setLoading(boolean loading);
}
