/*
 * Holds final references to seven views of a grid item: a card, an icon, a divider, a title, a
 * progress indicator, an action icon and a button. It also holds a HomeAllBookUiState that
 * subclasses place in the protected uiState field; getUiState returns it, or null before it is
 * assigned.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;

/**
 * Databinding code to assign values to views
 */
public abstract class ItemHomeAllBooksGridBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected ItemHomeAllBooksGridBinding(Object bindingComponent, View root, int localFieldCount, MaterialCardView cardView, AppCompatImageView iconView,
                               View divider, AppCompatTextView titleText, CircularProgressIndicator progressIndicator, AppCompatImageView actionIcon,
                               MaterialButton actionButton) {
        // Each argument is stored in declaration order. The two AppCompatImageView arguments are
        // told apart only by position, iconView before actionIcon, so a subclass must pass the
        // views in exactly this sequence.
        super(bindingComponent, root, localFieldCount);
        this.cardView = cardView;
        this.iconView = iconView;
        this.divider = divider;
        this.titleText = titleText;
        this.progressIndicator = progressIndicator;
        this.actionIcon = actionIcon;
        this.actionButton = actionButton;
    }

    // View fields
    public final com.google.android.material.card.MaterialCardView cardView;
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final android.view.View divider;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final com.google.android.material.progressindicator.CircularProgressIndicator progressIndicator;
    public final androidx.appcompat.widget.AppCompatImageView actionIcon;
    public final com.google.android.material.button.MaterialButton actionButton;

    // Accessor fields
    protected HomeAllBookUiState uiState;

    /**
     * Returns the field as it is, with no rebind or other side effect.
     */
    @androidx.annotation.Nullable
    public HomeAllBookUiState getUiState() {
        return uiState;
    }
}
