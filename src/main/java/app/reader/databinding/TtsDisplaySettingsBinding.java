/*
 * Holds the views of the TTS display settings screen, inflated from activity_tts_display_settings
 * with no parent, as final fields. One field, customColorPanel, is itself a binding for a nested
 * layout, so its views are reached through a second level of fields. Inflation runs through the
 * one-argument inflate, which supplies the default DataBindingComponent and delegates to the
 * deprecated overload; that overload asks ViewDataBinding to inflate the layout and create the
 * concrete binding. The screen has a preview area, two lists, two switches, a glow slider and a
 * save card.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.FontSliderView;
import com.solviria.reader.nativ.preview.NativeTextPreviewView;

/**
 * Binding for the TTS display settings screen; the customColorPanel is a nested binding rather than a
 * single view.
 */
public abstract class TtsDisplaySettingsBinding extends ViewDataBinding {

    public final MaterialCardView cardSave;

    public final ConstraintLayout settingsLayout;

    public final ConstraintLayout sliderLayout;

    /**
     * A child binding, not a view: the panel's views are reached through its own fields.
     */
    public final BaseCustomBackgroundColorBinding customColorPanel;

    public final AppCompatImageView ivClose;

    /**
     * No adapter is set here; rvParagraphStyles below is the same.
     */
    public final RecyclerView rvHighlightColors;

    public final RecyclerView rvParagraphStyles;

    public final NestedScrollView scrollSettings;

    /**
     * A FontSliderView used for glow intensity; it is the only slider field on this screen.
     */
    public final FontSliderView seekGlowIntensity;

    /**
     * switchParagraphMarker and switchPlaybackFollow are framework android.widget.Switch widgets.
     */
    public final Switch switchParagraphMarker;

    public final Switch switchPlaybackFollow;

    public final AppCompatTextView tvGlowIntensity;

    public final AppCompatTextView tvHighlightColor;

    public final AppCompatTextView tvParagraphMarker;

    public final AppCompatTextView tvParagraphStyle;

    public final AppCompatTextView tvPlaybackFollow;

    public final AppCompatTextView tvPreviewBody;

    public final AppCompatTextView tvPreviewTitle;

    public final AppCompatTextView tvSave;

    public final AppCompatTextView tvTitle;

    /**
     * A separate view from the preview text fields tvPreviewTitle and tvPreviewBody.
     */
    public final NativeTextPreviewView viewNativePreview;

    /**
     * Assigns each of the 21 parameters after the count to its field unchanged, with no null
     * checks. Nine AppCompatTextView parameters run in a row from tvGlowIntensity to tvTitle, so
     * their order must match the fields.
     */
    protected TtsDisplaySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialCardView cardSave, ConstraintLayout settingsLayout,
            ConstraintLayout sliderLayout, BaseCustomBackgroundColorBinding customColorPanel,
            AppCompatImageView ivClose, RecyclerView rvHighlightColors, RecyclerView rvParagraphStyles,
            NestedScrollView scrollSettings, FontSliderView seekGlowIntensity, Switch switchParagraphMarker,
            Switch switchPlaybackFollow, AppCompatTextView tvGlowIntensity, AppCompatTextView tvHighlightColor,
            AppCompatTextView tvParagraphMarker, AppCompatTextView tvParagraphStyle, AppCompatTextView tvPlaybackFollow,
            AppCompatTextView tvPreviewBody, AppCompatTextView tvPreviewTitle, AppCompatTextView tvSave,
            AppCompatTextView tvTitle, NativeTextPreviewView viewNativePreview) {
        super(_bindingComponent, _root, _localFieldCount);
       // The indentation differs from the rest of the file, but these are the same plain
       // assignments.
       this.cardSave = cardSave;
       this.settingsLayout = settingsLayout;
       this.sliderLayout = sliderLayout;
       this.customColorPanel = customColorPanel;
       this.ivClose = ivClose;
       this.rvHighlightColors = rvHighlightColors;
       this.rvParagraphStyles = rvParagraphStyles;
       this.scrollSettings = scrollSettings;
       this.seekGlowIntensity = seekGlowIntensity;
       this.switchParagraphMarker = switchParagraphMarker;
       this.switchPlaybackFollow = switchPlaybackFollow;
       this.tvGlowIntensity = tvGlowIntensity;
       this.tvHighlightColor = tvHighlightColor;
       this.tvParagraphMarker = tvParagraphMarker;
       this.tvParagraphStyle = tvParagraphStyle;
       this.tvPlaybackFollow = tvPlaybackFollow;
       this.tvPreviewBody = tvPreviewBody;
       this.tvPreviewTitle = tvPreviewTitle;
       this.tvSave = tvSave;
       this.tvTitle = tvTitle;
       this.viewNativePreview = viewNativePreview;
    }

    /**
     * Takes no parent: the root is inflated detached, and the caller must attach it itself.
     */
    public static TtsDisplaySettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TtsDisplaySettingsBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent with attach false means the root's layout_ attributes are not applied
        // until the view is placed in a container.
        return ViewDataBinding.inflateInternal(inflater, R.layout.activity_tts_display_settings, null, false, component);
    }
}
