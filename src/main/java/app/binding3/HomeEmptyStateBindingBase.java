/*
 * Holds the empty-state views and the HomeViewModel for a concrete binding to attach.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeEmptyStateBindingBase extends ViewDataBinding {

    public final MaterialCardView card;

    public final LinearLayout emptyContainer;

    public final AppCompatTextView emptyDesc;

    /**
     * Set through setViewModel; the click handler reads it when the card is tapped.
     */
    protected HomeViewModel viewModel;

    protected HomeEmptyStateBindingBase(Object _bindingComponent, View _root, int _localFieldCount, MaterialCardView card,
            LinearLayout emptyContainer, AppCompatTextView emptyDesc) {
        super(_bindingComponent, _root, _localFieldCount);
        this.card=card;
        this.emptyContainer=emptyContainer;
        this.emptyDesc=emptyDesc;
    }

    /**
     * Implemented by the concrete binding to store the model and schedule a rebind.
     */
    public abstract void setViewModel(HomeViewModel vm);


    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
