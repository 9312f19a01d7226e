package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * Binding type for fragment_custom_background_image. Instances come from the inflate methods,
 * which cast the result of inflateInternal for that layout.
 */
public abstract class CustomBackgroundBinding extends ViewDataBinding {
    public final androidx.core.widget.NestedScrollView scrollView;
    public final androidx.constraintlayout.widget.Barrier barrier;
    public final com.google.android.material.button.MaterialButton confirmButton;
    public final com.google.android.material.card.MaterialCardView leftCardView;
    public final com.google.android.material.card.MaterialCardView rightCardView;
    public final androidx.appcompat.widget.AppCompatImageView firstImage;
    public final androidx.appcompat.widget.AppCompatImageView secondImage;
    public final androidx.appcompat.widget.AppCompatImageView thirdImage;
    public final android.widget.LinearLayout containerLayout;
    public final androidx.recyclerview.widget.RecyclerView imageRecyclerView;
    public final com.solviria.app.reader.widget.CustomBackgroundSliderView leftSlider;
    public final com.solviria.app.reader.widget.CustomBackgroundSliderView rightSlider;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatTextView descText;
    public final androidx.appcompat.widget.AppCompatTextView footerText;
    public final androidx.appcompat.widget.AppCompatTextView tipText;
    public final androidx.appcompat.widget.AppCompatTextView previewText;
    public final androidx.appcompat.widget.AppCompatTextView unitText;
    public final View dividerView;

    /**
     * Each parameter is assigned to the field of the same name. Several arguments share a type,
     * such as the image views, sliders and text views, so the caller must keep their order exactly
     * as given here.
     */
    protected CustomBackgroundBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.core.widget.NestedScrollView scrollView,
        androidx.constraintlayout.widget.Barrier barrier,
        com.google.android.material.button.MaterialButton confirmButton,
        com.google.android.material.card.MaterialCardView leftCardView,
        com.google.android.material.card.MaterialCardView rightCardView,
        androidx.appcompat.widget.AppCompatImageView firstImage,
        androidx.appcompat.widget.AppCompatImageView secondImage,
        androidx.appcompat.widget.AppCompatImageView thirdImage,
        android.widget.LinearLayout containerLayout,
        androidx.recyclerview.widget.RecyclerView imageRecyclerView,
        com.solviria.app.reader.widget.CustomBackgroundSliderView leftSlider,
        com.solviria.app.reader.widget.CustomBackgroundSliderView rightSlider,
        androidx.appcompat.widget.AppCompatTextView titleText,
        androidx.appcompat.widget.AppCompatTextView descText,
        androidx.appcompat.widget.AppCompatTextView footerText,
        androidx.appcompat.widget.AppCompatTextView tipText,
        androidx.appcompat.widget.AppCompatTextView previewText,
        androidx.appcompat.widget.AppCompatTextView unitText, View dividerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.scrollView = scrollView;
        this.barrier = barrier;
        this.confirmButton = confirmButton;
        this.leftCardView = leftCardView;
        this.rightCardView = rightCardView;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
        this.thirdImage = thirdImage;
        this.containerLayout = containerLayout;
        this.imageRecyclerView = imageRecyclerView;
        this.leftSlider = leftSlider;
        this.rightSlider = rightSlider;
        this.titleText = titleText;
        this.descText = descText;
        this.footerText = footerText;
        this.tipText = tipText;
        this.previewText = previewText;
        this.unitText = unitText;
        this.dividerView = dividerView;
    }

    /**
     * Uses the default DataBindingComponent from DataBindingUtil. The attachToRoot flag is passed
     * through, as it would be for LayoutInflater.
     */
    public static CustomBackgroundBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * This is the deprecated overload that takes an explicit component. Both overloads end here
     * with the same layout id.
     */
    @Deprecated
    public static CustomBackgroundBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot,
        Object bindingComponent) {
        return (CustomBackgroundBinding)inflateInternal(inflater, R.layout.fragment_custom_background_image, root, attachToRoot, bindingComponent);
    }
}
