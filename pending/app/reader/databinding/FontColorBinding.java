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

/**
 * Abstract binding for the font color layout; a concrete subclass provides the mapped views.
 */
public abstract class FontColorBinding extends ViewDataBinding {
    public final MaterialButton applyButton;

    public final ConstraintLayout rootLayout;

    public final androidx.core.widget.NestedScrollView contentScroll;

    public final FrameLayout sliderContainer;

    public final ConstraintLayout pickerLayout;

    public final ColorGradientSliderView hueSlider;

    public final androidx.appcompat.widget.AppCompatImageView pickerPreview;

    public final ColorGradientSliderView alphaSlider;

    public final LinearLayout optionsRow;

    public final SelectableLinearLayout colorRow;

    public final Switch switchView;

    public final AppCompatTextView titleText;

    public final AppCompatTextView labelText;

    public final AppCompatTextView labelTwo;

    public final AppCompatTextView labelThree;

    public final AppCompatTextView labelFour;

    /**
     * Both sliders share the ColorGradientSliderView type, so swapping the hue and alpha arguments
     * would still compile and go unnoticed.
     */
    protected FontColorBinding(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialButton applyButton, ConstraintLayout rootLayout,
            androidx.core.widget.NestedScrollView contentScroll, FrameLayout sliderContainer,
            ConstraintLayout pickerLayout, ColorGradientSliderView hueSlider,
            androidx.appcompat.widget.AppCompatImageView pickerPreview,
            ColorGradientSliderView alphaSlider, LinearLayout optionsRow, SelectableLinearLayout colorRow,
            Switch switchView, AppCompatTextView titleText, AppCompatTextView labelText,
            AppCompatTextView labelTwo, AppCompatTextView labelThree, AppCompatTextView labelFour) {
        // The superclass must run first; the fields are assigned only after it.
        super(_bindingComponent, _root, _localFieldCount);
        this.applyButton = applyButton;
        this.rootLayout = rootLayout;
        this.contentScroll = contentScroll;
        this.sliderContainer = sliderContainer;
        this.pickerLayout = pickerLayout;
        this.hueSlider = hueSlider;
        this.pickerPreview = pickerPreview;
        this.alphaSlider = alphaSlider;
        this.optionsRow = optionsRow;
        this.colorRow = colorRow;
        this.switchView = switchView;
        this.titleText = titleText;
        this.labelText = labelText;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
    }

    public static FontColorBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Delegates using the default component registered with DataBindingUtil.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Deprecated overload kept for callers passing an explicit component.
     */
    @Deprecated
    public static FontColorBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent, Object component) {
        // Inflates fragment_font_color; the result is only valid if that layout's binding class is
        // this type or a subclass.
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_font_color, parent, attachToParent, component);
    }
}
