/*
 * Abstract base for a card list item binding. It holds ten views supplied by a subclass as public
 * final fields, plus a SearchBookItemUiState exposed through getViewModel. The constructor only
 * forwards the component, root and local field count to ViewDataBinding before storing the views.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.widget.DynamicLinearLayout;

import app.search.ui.SearchBookItemUiState;

public abstract class CardListItemBinding extends ViewDataBinding {

    public final MaterialCardView firstCard;
    public final AppCompatImageView icon;
    public final AppCompatTextView titleText;
    public final DynamicLinearLayout contentLayout;
    public final MaterialCardView secondCard;
    public final MaterialCardView thirdCard;
    public final AppCompatTextView valueText;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView footerText;
    public final AppCompatTextView actionText;
    /**
     * Nothing in this class assigns it, so getViewModel returns null until a subclass stores a
     * value.
     */
    protected SearchBookItemUiState viewModel;

    /**
     * A subclass must pass the views in exactly this parameter order. _localFieldCount sets how
     * many observable slots ViewDataBinding reserves for this binding.
     */
    protected CardListItemBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialCardView firstCard, AppCompatImageView icon, AppCompatTextView titleText, DynamicLinearLayout contentLayout, MaterialCardView secondCard, MaterialCardView thirdCard, AppCompatTextView valueText, AppCompatTextView subtitleText, AppCompatTextView footerText, AppCompatTextView actionText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstCard = firstCard;
        this.icon = icon;
        this.titleText = titleText;
        this.contentLayout = contentLayout;
        this.secondCard = secondCard;
        this.thirdCard = thirdCard;
        this.valueText = valueText;
        this.subtitleText = subtitleText;
        this.footerText = footerText;
        this.actionText = actionText;
    }

    @androidx.annotation.Nullable
    public SearchBookItemUiState getViewModel() {
        return viewModel;
    }
}
