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
 * Binding for the TTS display settings screen; the toolbar is a nested binding rather than a
 * single view.
 */
public abstract class TtsDisplaySettingsBinding extends ViewDataBinding {

    public final MaterialCardView previewCard;

    public final ConstraintLayout settingsLayout;

    public final ConstraintLayout sliderLayout;

    public final BaseCustomBackgroundColorBinding toolbar;

    public final AppCompatImageView backButton;

    public final RecyclerView fontRecycler;

    public final RecyclerView colorRecycler;

    public final NestedScrollView scrollView;

    public final FontSliderView fontSlider;

    public final Switch boldSwitch;

    public final Switch italicSwitch;

    public final AppCompatTextView labelFont;

    public final AppCompatTextView labelSize;

    public final AppCompatTextView labelSpacing;

    public final AppCompatTextView labelLine;

    public final AppCompatTextView labelColor;

    public final AppCompatTextView labelTheme;

    public final AppCompatTextView labelMargin;

    public final AppCompatTextView labelIndent;

    public final AppCompatTextView labelAlign;

    public final NativeTextPreviewView previewView;

    /**
     * Many parameters share the AppCompatTextView type, so a misordered super call still compiles;
     * keep the label order aligned with the subclass.
     */
    protected TtsDisplaySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialCardView previewCard, ConstraintLayout settingsLayout,
            ConstraintLayout sliderLayout, BaseCustomBackgroundColorBinding toolbar,
            AppCompatImageView backButton, RecyclerView fontRecycler, RecyclerView colorRecycler,
            NestedScrollView scrollView, FontSliderView fontSlider, Switch boldSwitch,
            Switch italicSwitch, AppCompatTextView labelFont, AppCompatTextView labelSize,
            AppCompatTextView labelSpacing, AppCompatTextView labelLine, AppCompatTextView labelColor,
            AppCompatTextView labelTheme, AppCompatTextView labelMargin, AppCompatTextView labelIndent,
            AppCompatTextView labelAlign, NativeTextPreviewView previewView) {
        // Must run before the fields are assigned.
        super(_bindingComponent, _root, _localFieldCount);
       this.previewCard = previewCard;
       this.settingsLayout = settingsLayout;
       this.sliderLayout = sliderLayout;
       // Holds the included layout's own binding, reached through its fields.
       this.toolbar = toolbar;
       this.backButton = backButton;
       this.fontRecycler = fontRecycler;
       this.colorRecycler = colorRecycler;
       this.scrollView = scrollView;
       this.fontSlider = fontSlider;
       this.boldSwitch = boldSwitch;
       this.italicSwitch = italicSwitch;
       this.labelFont = labelFont;
       this.labelSize = labelSize;
       this.labelSpacing = labelSpacing;
       this.labelLine = labelLine;
       this.labelColor = labelColor;
       this.labelTheme = labelTheme;
       this.labelMargin = labelMargin;
       this.labelIndent = labelIndent;
       this.labelAlign = labelAlign;
       this.previewView = previewView;
    }

    public static TtsDisplaySettingsBinding inflate(LayoutInflater inflater) {
        // Uses the default component for a screen-level layout with no parent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TtsDisplaySettingsBinding inflate(LayoutInflater inflater, Object component) {
        // Passes a null parent and false so the view is inflated detached, as an activity content
        // view usually is.
        return ViewDataBinding.inflateInternal(inflater, R.layout.activity_tts_display_settings, null, false, component);
    }
}
