/*
 * Holds final references to eleven views of a card with a ShimmerLayout. These are two
 * MaterialCardViews, a ConstraintLayout, three AppCompatTextViews, an icon and three plain views.
 * It also holds a WebBookSourceUiState in a protected field. setState is abstract, so subclasses
 * decide how the state is stored and bound, and getState returns the field, which is null until
 * assigned.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

import app.webbook.detail.WebBookSourceUiState;
import io.supercharge.shimmerlayout.ShimmerLayout;

/**
 * Databinding code to assign values to views
 */
public abstract class ShimmerCardBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected ShimmerCardBinding(Object bindingComponent, View root, int localFieldCount, AppCompatImageView iconView, View topDivider, View bottomDivider,
                                 View spacerView, MaterialCardView contentCard, ConstraintLayout contentLayout, ShimmerLayout shimmerLayout,
                                 MaterialCardView outerCard, AppCompatTextView titleText, AppCompatTextView subtitleText, AppCompatTextView footerText) {
        // The arguments are stored in parameter order. The three plain View arguments and the two
        // MaterialCardView arguments are told apart only by their position.
        super(bindingComponent, root, localFieldCount);
        this.iconView = iconView;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
        this.spacerView = spacerView;
        this.contentCard = contentCard;
        this.contentLayout = contentLayout;
        this.shimmerLayout = shimmerLayout;
        this.outerCard = outerCard;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.footerText = footerText;
    }

    // View fields
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final android.view.View topDivider;
    public final android.view.View bottomDivider;
    public final android.view.View spacerView;
    public final com.google.android.material.card.MaterialCardView contentCard;
    public final androidx.constraintlayout.widget.ConstraintLayout contentLayout;
    public final io.supercharge.shimmerlayout.ShimmerLayout shimmerLayout;
    public final com.google.android.material.card.MaterialCardView outerCard;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatTextView subtitleText;
    public final androidx.appcompat.widget.AppCompatTextView footerText;

    // Accessor fields
    protected WebBookSourceUiState state;

    // Accessor method declarations
    public abstract void setState(@Nullable WebBookSourceUiState state);

    @androidx.annotation.Nullable
    public WebBookSourceUiState getState() {
        return state;
    }
}
