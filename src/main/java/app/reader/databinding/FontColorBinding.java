/*
 * Holds the views of the font colour screen, inflated from fragment_font_color, as final fields so
 * callers reach them without id lookups. The public inflate supplies the default
 * DataBindingComponent and delegates to the deprecated overload, which asks ViewDataBinding to
 * inflate the layout and build the matching concrete binding. The fields cover a header with back
 * control and title, a scrolling content area with two ColorGradientSliderView sliders, an auto
 * switch, a recent colours row and an apply button.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ColorGradientSliderView;

public abstract class FontColorBinding extends ViewDataBinding {
    public final MaterialButton btnApplyColor;

    public final ConstraintLayout colorContentContainer;

    /**
     * Written with its full package name because NestedScrollView is not imported; ivBack is
     * written the same way for AppCompatImageView.
     */
    public final androidx.core.widget.NestedScrollView colorContentScroll;

    public final FrameLayout colorControlContainer;

    public final ConstraintLayout colorControlContent;

    /**
     * hueSlider and lightnessSlider share a type, so only the constructor's parameter order keeps
     * them apart.
     */
    public final ColorGradientSliderView hueSlider;

    public final androidx.appcompat.widget.AppCompatImageView ivBack;

    public final ColorGradientSliderView lightnessSlider;

    public final LinearLayout llBack;

    /**
     * Despite the rv prefix this is a SelectableLinearLayout, not a RecyclerView, so it takes no
     * adapter.
     */
    public final SelectableLinearLayout rvRecentColors;

    /**
     * A framework android.widget.Switch, not an AppCompat or Material switch.
     */
    public final Switch switchAuto;

    public final AppCompatTextView tvAutoLabel;

    public final AppCompatTextView tvColorLabel;

    public final AppCompatTextView tvLightnessLabel;

    public final AppCompatTextView tvRecentLabel;

    public final AppCompatTextView tvTitle;

    /**
     * Assigns each of the 16 views once, with no null checks. The last five parameters are all
     * AppCompatTextView, so their order must match the fields exactly.
     */
    protected FontColorBinding(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialButton btnApplyColor, ConstraintLayout colorContentContainer,
            androidx.core.widget.NestedScrollView colorContentScroll, FrameLayout colorControlContainer,
            ConstraintLayout colorControlContent, ColorGradientSliderView hueSlider,
            androidx.appcompat.widget.AppCompatImageView ivBack,
            ColorGradientSliderView lightnessSlider, LinearLayout llBack, SelectableLinearLayout rvRecentColors,
            Switch switchAuto, AppCompatTextView tvAutoLabel, AppCompatTextView tvColorLabel,
            AppCompatTextView tvLightnessLabel, AppCompatTextView tvRecentLabel, AppCompatTextView tvTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnApplyColor = btnApplyColor;
        this.colorContentContainer = colorContentContainer;
        this.colorContentScroll = colorContentScroll;
        this.colorControlContainer = colorControlContainer;
        this.colorControlContent = colorControlContent;
        this.hueSlider = hueSlider;
        this.ivBack = ivBack;
        this.lightnessSlider = lightnessSlider;
        this.llBack = llBack;
        this.rvRecentColors = rvRecentColors;
        this.switchAuto = switchAuto;
        this.tvAutoLabel = tvAutoLabel;
        this.tvColorLabel = tvColorLabel;
        this.tvLightnessLabel = tvLightnessLabel;
        this.tvRecentLabel = tvRecentLabel;
        this.tvTitle = tvTitle;
    }

    public static FontColorBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The default component is used when the caller has none of its own.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FontColorBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent, Object component) {
        // Inflates fragment_font_color and returns the concrete binding that ViewDataBinding
        // creates for it; attachToParent follows LayoutInflater rules.
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_font_color, parent, attachToParent, component);
    }
}
