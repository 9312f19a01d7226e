/*
 * Exposes the views of the custom background color screen as public final fields: back row, title,
 * scrolling content with hue and lightness sliders, a recent-colors row and a save button. The
 * static inflate methods build the screen from fragment_custom_background_color through the
 * data-binding library. The binding the library creates for that layout fills these fields through
 * the protected constructor, and getRoot() on the result is the screen's root view.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ColorGradientSliderView;

public abstract class BaseCustomBackgroundColorBinding extends ViewDataBinding {

    public final com.google.android.material.button.MaterialButton btnSaveColor;
    public final androidx.core.widget.NestedScrollView colorContentScroll;
    public final com.solviria.app.reader.widget.ColorGradientSliderView hueSlider;
    public final androidx.appcompat.widget.AppCompatImageView ivBack;
    public final com.solviria.app.reader.widget.ColorGradientSliderView lightnessSlider;
    public final android.widget.LinearLayout llBack;
    public final com.solviria.app.core.uicommon.widget.SelectableLinearLayout rvRecentColors;
    public final androidx.appcompat.widget.AppCompatTextView tvColorLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvLightnessLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvRecentLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;

    /**
     * Stores the eleven views in parameter order after the base ViewDataBinding is set up. The two
     * sliders share a type, so swapping their arguments would still compile and would silently
     * exchange hueSlider and lightnessSlider.
     */
    protected BaseCustomBackgroundColorBinding(Object bindingComponent, View root, int localFieldCount
        , MaterialButton btnSaveColor
        , NestedScrollView colorContentScroll
        , ColorGradientSliderView hueSlider
        , AppCompatImageView ivBack
        , ColorGradientSliderView lightnessSlider
        , LinearLayout llBack
        , SelectableLinearLayout rvRecentColors
        , AppCompatTextView tvColorLabel
        , AppCompatTextView tvLightnessLabel
        , AppCompatTextView tvRecentLabel
        , AppCompatTextView tvTitle
    ) {
        super(bindingComponent, root, localFieldCount);
        this.btnSaveColor = btnSaveColor;
        this.colorContentScroll = colorContentScroll;
        this.hueSlider = hueSlider;
        this.ivBack = ivBack;
        this.lightnessSlider = lightnessSlider;
        this.llBack = llBack;
        this.rvRecentColors = rvRecentColors;
        this.tvColorLabel = tvColorLabel;
        this.tvLightnessLabel = tvLightnessLabel;
        this.tvRecentLabel = tvRecentLabel;
        this.tvTitle = tvTitle;
    }

    /**
     * Passes DataBindingUtil's default binding component to the four-argument overload. With
     * attachToRoot true the inflated view is added to root; otherwise root only supplies layout
     * parameters.
     */
    public static BaseCustomBackgroundColorBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates fragment_custom_background_color through ViewDataBinding.inflateInternal, which
     * returns the binding built for that layout; the generic return type casts it to this class.
     */
    @Deprecated
    public static BaseCustomBackgroundColorBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_custom_background_color, root, attachToRoot, bindingComponent);
    }

}
