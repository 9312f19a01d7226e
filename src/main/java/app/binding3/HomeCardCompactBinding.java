/*
 * Holds final references to a compact card's four views and a HomeAllBookUiState that subclasses
 * can assign through the protected field. getUiState returns that field, or null until it is set.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;

/**
 * Databinding code to assign values to views
 */
public abstract class HomeCardCompactBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected HomeCardCompactBinding(Object bindingComponent, View root, int localFieldCount, MaterialCardView cardView, AppCompatImageView iconView,
                                     View divider, AppCompatTextView labelText) {
        // The views are stored in parameter order, and the base class receives the local field
        // count for any fields it should observe.
        super(bindingComponent, root, localFieldCount);
        this.cardView = cardView;
        this.iconView = iconView;
        this.divider = divider;
        this.labelText = labelText;
    }

    // View fields
    public final com.google.android.material.card.MaterialCardView cardView;
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final android.view.View divider;
    public final androidx.appcompat.widget.AppCompatTextView labelText;

    // Accessor fields
    protected HomeAllBookUiState uiState;

    @androidx.annotation.Nullable
    public HomeAllBookUiState getUiState() {
        return uiState;
    }
}
