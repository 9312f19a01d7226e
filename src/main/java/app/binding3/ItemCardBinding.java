/*
 * Base binding for a card item holding a card, an icon, a frame container and a text label, with a
 * BookItemViewModel slot. No setter is declared here; getViewModel returns the protected field,
 * which stays null until a subclass assigns it.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import app.ui.note.BookItemViewModel;

public abstract class ItemCardBinding extends ViewDataBinding {
    public final MaterialCardView card;
    public final AppCompatImageView icon;
    public final FrameLayout container;
    public final AppCompatTextView label;
    protected BookItemViewModel viewModel;

    protected ItemCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
        MaterialCardView card, AppCompatImageView icon, FrameLayout container,
        AppCompatTextView label) {
        super(_bindingComponent, _root, _localFieldCount);
        this.card = card;
        this.icon = icon;
        this.container = container;
        this.label = label;
    }

    /**
     * Nullable because nothing in this class sets viewModel.
     */
    @androidx.annotation.Nullable
    public BookItemViewModel getViewModel() {
        return viewModel;
    }
}
