/*
 * Holds typed references to the guide screen's views and a nullable view model for subclasses that
 * bind them. It declares no setter and no binding logic of its own; the constructor stores each
 * view in a public final field.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.guide.GuideViewModel;

public abstract class GuideBinding extends ViewDataBinding {
    protected GuideViewModel viewModel;
    // views
    public final TextView titleText;
    public final AppCompatTextView subtitleText;
    public final AppCompatImageView logoImage;
    public final AppCompatImageView iconImage;
    public final FrameLayout startReadingBtnLayout;
    public final ConstraintLayout contentLayout;
    public final MaterialButton primaryButton;
    public final AppCompatImageView closeImage;
    public final AppCompatTextView actionText;
    public final AppCompatTextView skipText;

    /**
     * The parameter order differs from the field order, and buttonContainer is stored as
     * startReadingBtnLayout, so callers must pass views in this parameter order.
     */
    protected GuideBinding(Object component, View root, int localFieldCount
        , AppCompatImageView iconImage
        , TextView titleText
        , AppCompatImageView closeImage
        , ConstraintLayout contentLayout
        , AppCompatTextView subtitleText
        , AppCompatImageView logoImage
        , AppCompatTextView actionText
        , MaterialButton primaryButton
        , FrameLayout buttonContainer
        , AppCompatTextView skipText
     ) {
        super(component, root, localFieldCount);
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.closeImage = closeImage;
        this.contentLayout = contentLayout;
        this.subtitleText = subtitleText;
        this.logoImage = logoImage;
        this.actionText = actionText;
        this.primaryButton = primaryButton;
        this.startReadingBtnLayout = buttonContainer;
        this.skipText = skipText;
    }


    @androidx.annotation.Nullable
    public GuideViewModel getViewModel() {
        return viewModel;
    }
}
