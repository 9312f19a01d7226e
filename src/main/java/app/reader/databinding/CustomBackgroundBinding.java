/*
 * Exposes the views of the custom background picker layout as public final fields and offers
 * static inflate methods that build the binding from R.layout.fragment_custom_background_image.
 * The two inflate overloads chain: the short one supplies DataBindingUtil's default component, and
 * the deprecated one hands the layout id to ViewDataBinding.inflateInternal, which creates the
 * concrete subclass whose constructor fills the fields. The views cover a scrolling content area,
 * preview and upload cards, preview images with a tint view, a recent images RecyclerView, and
 * blur and opacity sliders with their labels.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class CustomBackgroundBinding extends ViewDataBinding {
    public final androidx.core.widget.NestedScrollView backgroundContentScroll;
    public final androidx.constraintlayout.widget.Barrier backgroundPickerBottomBarrier;
    public final com.google.android.material.button.MaterialButton btnApplyBackground;
    public final com.google.android.material.card.MaterialCardView cardPreview;
    public final com.google.android.material.card.MaterialCardView cardUpload;
    public final androidx.appcompat.widget.AppCompatImageView ivBack;
    public final androidx.appcompat.widget.AppCompatImageView ivPreview;
    public final androidx.appcompat.widget.AppCompatImageView ivPreviewDrag;
    public final android.widget.LinearLayout llBack;
    public final androidx.recyclerview.widget.RecyclerView rvRecentImages;
    public final com.solviria.app.reader.widget.CustomBackgroundSliderView seekBlur;
    public final com.solviria.app.reader.widget.CustomBackgroundSliderView seekOpacity;
    public final androidx.appcompat.widget.AppCompatTextView tvBlurLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvDragHint;
    public final androidx.appcompat.widget.AppCompatTextView tvOpacityLabel;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;
    public final androidx.appcompat.widget.AppCompatTextView tvUploadSubtitle;
    public final androidx.appcompat.widget.AppCompatTextView tvUploadTitle;
    public final View viewPreviewTint;

    /**
     * Stores each view reference as given. Parameters follow field-name order, so a concrete
     * subclass must supply its slots in this sequence, including the Barrier, which is a
     * ConstraintLayout helper and not a drawn view.
     */
    protected CustomBackgroundBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.core.widget.NestedScrollView backgroundContentScroll,
        androidx.constraintlayout.widget.Barrier backgroundPickerBottomBarrier,
        com.google.android.material.button.MaterialButton btnApplyBackground,
        com.google.android.material.card.MaterialCardView cardPreview,
        com.google.android.material.card.MaterialCardView cardUpload,
        androidx.appcompat.widget.AppCompatImageView ivBack,
        androidx.appcompat.widget.AppCompatImageView ivPreview,
        androidx.appcompat.widget.AppCompatImageView ivPreviewDrag,
        android.widget.LinearLayout llBack,
        androidx.recyclerview.widget.RecyclerView rvRecentImages,
        com.solviria.app.reader.widget.CustomBackgroundSliderView seekBlur,
        com.solviria.app.reader.widget.CustomBackgroundSliderView seekOpacity,
        androidx.appcompat.widget.AppCompatTextView tvBlurLabel,
        androidx.appcompat.widget.AppCompatTextView tvDragHint,
        androidx.appcompat.widget.AppCompatTextView tvOpacityLabel,
        androidx.appcompat.widget.AppCompatTextView tvTitle,
        androidx.appcompat.widget.AppCompatTextView tvUploadSubtitle,
        androidx.appcompat.widget.AppCompatTextView tvUploadTitle, View viewPreviewTint) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backgroundContentScroll = backgroundContentScroll;
        this.backgroundPickerBottomBarrier = backgroundPickerBottomBarrier;
        this.btnApplyBackground = btnApplyBackground;
        this.cardPreview = cardPreview;
        this.cardUpload = cardUpload;
        this.ivBack = ivBack;
        this.ivPreview = ivPreview;
        this.ivPreviewDrag = ivPreviewDrag;
        this.llBack = llBack;
        this.rvRecentImages = rvRecentImages;
        this.seekBlur = seekBlur;
        this.seekOpacity = seekOpacity;
        this.tvBlurLabel = tvBlurLabel;
        this.tvDragHint = tvDragHint;
        this.tvOpacityLabel = tvOpacityLabel;
        this.tvTitle = tvTitle;
        this.tvUploadSubtitle = tvUploadSubtitle;
        this.tvUploadTitle = tvUploadTitle;
        this.viewPreviewTint = viewPreviewTint;
    }

    /**
     * Uses the process-wide default component from DataBindingUtil, which is null unless one was
     * registered with setDefaultComponent.
     */
    public static CustomBackgroundBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Lets a caller pass its own binding component. With attachToRoot true the inflated view is
     * added to root; with false, root only supplies layout parameters and may be null.
     */
    @Deprecated
    public static CustomBackgroundBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot,
        Object bindingComponent) {
        // The cast relies on this layout id being bound to a subclass of this type; pointing it at
        // another layout would throw ClassCastException here.
        return (CustomBackgroundBinding)inflateInternal(inflater, R.layout.fragment_custom_background_image, root, attachToRoot, bindingComponent);
    }
}
