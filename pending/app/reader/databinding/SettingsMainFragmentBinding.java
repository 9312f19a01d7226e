package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.core.uicommon.widget.SelectableView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.FontSliderView;

/**
 * Base binding for the main settings fragment layout, with fields for its selectable rows, icons,
 * labels, dividers and font slider.
 */
public abstract class SettingsMainFragmentBinding extends ViewDataBinding {

    @NonNull
    public final SelectableView settingViewFirst;

    @NonNull
    public final SelectableView settingViewSecond;

    @NonNull
    public final SelectableView settingViewThird;

    @NonNull
    public final SelectableView settingViewFourth;

    @NonNull
    public final SelectableLinearLayout settingLayoutFirst;

    @NonNull
    public final SelectableView settingViewFifth;

    @NonNull
    public final SelectableView settingViewSixth;

    @NonNull
    public final SelectableView settingViewSeventh;

    @NonNull
    public final SelectableView settingViewEighth;

    @NonNull
    public final SelectableLinearLayout settingLayoutSecond;

    @NonNull
    public final SelectableView settingViewNinth;

    @NonNull
    public final SelectableView settingViewTenth;

    @NonNull
    public final FrameLayout sliderFrame;

    @NonNull
    public final FontSliderView fontSlider;

    @NonNull
    public final AppCompatImageView iconFirst;

    @NonNull
    public final AppCompatImageView iconSecond;

    @NonNull
    public final AppCompatImageView iconThird;

    @NonNull
    public final AppCompatImageView iconFourth;

    @NonNull
    public final AppCompatImageView iconFifth;

    @NonNull
    public final AppCompatImageView iconSixth;

    @NonNull
    public final AppCompatImageView iconSeventh;

    @NonNull
    public final AppCompatImageView iconEighth;

    @NonNull
    public final AppCompatImageView iconNinth;

    @NonNull
    public final SelectableView settingViewEleventh;

    @NonNull
    public final AppCompatImageView iconTenth;

    @NonNull
    public final SelectableView settingViewTwelfth;

    @NonNull
    public final AppCompatImageView iconEleventh;

    @NonNull
    public final SelectableView settingViewThirteenth;

    @NonNull
    public final AppCompatImageView iconTwelfth;

    @NonNull
    public final SelectableView settingViewFourteenth;

    @NonNull
    public final AppCompatImageView iconThirteenth;

    @NonNull
    public final SelectableView settingViewFifteenth;

    @NonNull
    public final AppCompatImageView iconFourteenth;

    @NonNull
    public final SelectableLinearLayout settingLayoutThird;

    @NonNull
    public final LinearLayout linearFirst;

    @NonNull
    public final LinearLayout linearSecond;

    @NonNull
    public final LinearLayout linearThird;

    @NonNull
    public final LinearLayout linearFourth;

    @NonNull
    public final SelectableView settingViewSixteenth;

    @NonNull
    public final AppCompatImageView iconFifteenth;

    @NonNull
    public final SelectableView settingViewSeventeenth;

    @NonNull
    public final AppCompatImageView iconSixteenth;

    @NonNull
    public final SelectableLinearLayout settingLayoutFourth;

    @NonNull
    public final SelectableView settingViewEighteenth;

    @NonNull
    public final AppCompatImageView iconSeventeenth;

    @NonNull
    public final SelectableView settingViewNineteenth;

    @NonNull
    public final AppCompatImageView iconEighteenth;

    @NonNull
    public final AppCompatTextView textFirst;

    @NonNull
    public final AppCompatTextView textSecond;

    @NonNull
    public final AppCompatTextView textThird;

    @NonNull
    public final AppCompatTextView textFourth;

    @NonNull
    public final AppCompatTextView textFifth;

    @NonNull
    public final AppCompatTextView textSixth;

    @NonNull
    public final AppCompatTextView textSeventh;

    @NonNull
    public final AppCompatTextView textEighth;

    @NonNull
    public final AppCompatTextView textNinth;

    @NonNull
    public final AppCompatTextView textTenth;

    @NonNull
    public final AppCompatTextView textEleventh;

    @NonNull
    public final AppCompatTextView textTwelfth;

    @NonNull
    public final AppCompatTextView textThirteenth;

    @NonNull
    public final AppCompatTextView textFourteenth;

    @NonNull
    public final View dividerFirst;

    @NonNull
    public final View dividerSecond;

    @NonNull
    public final View dividerThird;

    /**
     * Parameters are assigned to fields by name, so a subclass must pass the views in exactly this
     * order; many share a type, and a swap would still compile but wire the wrong view.
     */
    protected SettingsMainFragmentBinding(Object bindingComponent, View root, int fieldCount, SelectableView settingViewFirst, SelectableView settingViewSecond, SelectableView settingViewThird, SelectableView settingViewFourth, SelectableLinearLayout settingLayoutFirst, SelectableView settingViewFifth, SelectableView settingViewSixth, SelectableView settingViewSeventh, SelectableView settingViewEighth, SelectableLinearLayout settingLayoutSecond, SelectableView settingViewNinth, SelectableView settingViewTenth, FrameLayout sliderFrame, FontSliderView fontSlider, AppCompatImageView iconFirst, AppCompatImageView iconSecond, AppCompatImageView iconThird, AppCompatImageView iconFourth, AppCompatImageView iconFifth, AppCompatImageView iconSixth, AppCompatImageView iconSeventh, AppCompatImageView iconEighth, AppCompatImageView iconNinth, SelectableView settingViewEleventh, AppCompatImageView iconTenth, SelectableView settingViewTwelfth, AppCompatImageView iconEleventh, SelectableView settingViewThirteenth, AppCompatImageView iconTwelfth, SelectableView settingViewFourteenth, AppCompatImageView iconThirteenth, SelectableView settingViewFifteenth, AppCompatImageView iconFourteenth, SelectableLinearLayout settingLayoutThird, LinearLayout linearFirst, LinearLayout linearSecond, LinearLayout linearThird, LinearLayout linearFourth, SelectableView settingViewSixteenth, AppCompatImageView iconFifteenth, SelectableView settingViewSeventeenth, AppCompatImageView iconSixteenth, SelectableLinearLayout settingLayoutFourth, SelectableView settingViewEighteenth, AppCompatImageView iconSeventeenth, SelectableView settingViewNineteenth, AppCompatImageView iconEighteenth, AppCompatTextView textFirst, AppCompatTextView textSecond, AppCompatTextView textThird, AppCompatTextView textFourth, AppCompatTextView textFifth, AppCompatTextView textSixth, AppCompatTextView textSeventh, AppCompatTextView textEighth, AppCompatTextView textNinth, AppCompatTextView textTenth, AppCompatTextView textEleventh, AppCompatTextView textTwelfth, AppCompatTextView textThirteenth, AppCompatTextView textFourteenth, View dividerFirst, View dividerSecond, View dividerThird) {
        super(bindingComponent, root, fieldCount);
        this.settingViewFirst = settingViewFirst;
        this.settingViewSecond = settingViewSecond;
        this.settingViewThird = settingViewThird;
        this.settingViewFourth = settingViewFourth;
        this.settingLayoutFirst = settingLayoutFirst;
        this.settingViewFifth = settingViewFifth;
        this.settingViewSixth = settingViewSixth;
        this.settingViewSeventh = settingViewSeventh;
        this.settingViewEighth = settingViewEighth;
        this.settingLayoutSecond = settingLayoutSecond;
        this.settingViewNinth = settingViewNinth;
        this.settingViewTenth = settingViewTenth;
        this.sliderFrame = sliderFrame;
        this.fontSlider = fontSlider;
        this.iconFirst = iconFirst;
        this.iconSecond = iconSecond;
        this.iconThird = iconThird;
        this.iconFourth = iconFourth;
        this.iconFifth = iconFifth;
        this.iconSixth = iconSixth;
        this.iconSeventh = iconSeventh;
        this.iconEighth = iconEighth;
        this.iconNinth = iconNinth;
        this.settingViewEleventh = settingViewEleventh;
        this.iconTenth = iconTenth;
        this.settingViewTwelfth = settingViewTwelfth;
        this.iconEleventh = iconEleventh;
        this.settingViewThirteenth = settingViewThirteenth;
        this.iconTwelfth = iconTwelfth;
        this.settingViewFourteenth = settingViewFourteenth;
        this.iconThirteenth = iconThirteenth;
        this.settingViewFifteenth = settingViewFifteenth;
        this.iconFourteenth = iconFourteenth;
        this.settingLayoutThird = settingLayoutThird;
        this.linearFirst = linearFirst;
        this.linearSecond = linearSecond;
        this.linearThird = linearThird;
        this.linearFourth = linearFourth;
        this.settingViewSixteenth = settingViewSixteenth;
        this.iconFifteenth = iconFifteenth;
        this.settingViewSeventeenth = settingViewSeventeenth;
        this.iconSixteenth = iconSixteenth;
        this.settingLayoutFourth = settingLayoutFourth;
        this.settingViewEighteenth = settingViewEighteenth;
        this.iconSeventeenth = iconSeventeenth;
        this.settingViewNineteenth = settingViewNineteenth;
        this.iconEighteenth = iconEighteenth;
        this.textFirst = textFirst;
        this.textSecond = textSecond;
        this.textThird = textThird;
        this.textFourth = textFourth;
        this.textFifth = textFifth;
        this.textSixth = textSixth;
        this.textSeventh = textSeventh;
        this.textEighth = textEighth;
        this.textNinth = textNinth;
        this.textTenth = textTenth;
        this.textEleventh = textEleventh;
        this.textTwelfth = textTwelfth;
        this.textThirteenth = textThirteenth;
        this.textFourteenth = textFourteenth;
        this.dividerFirst = dividerFirst;
        this.dividerSecond = dividerSecond;
        this.dividerThird = dividerThird;
    }

    @NonNull
    public static SettingsMainFragmentBinding inflateSettings(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, boolean attachToParent) {
        // Uses the default DataBindingComponent; call the With variant to supply a different one.
        return inflateSettingsWith(inflater, container, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static SettingsMainFragmentBinding inflateSettingsWith(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, boolean attachToParent, @Nullable Object boundView) {
        // Inflates fragment_settings_main; when attachToParent is true, container must be non-null
        // for the view to be attached.
        return (SettingsMainFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_settings_main, container, attachToParent, boundView);
    }

}
