/*
 * Holds the search result tab bar's button container and button, plus a view model that subclasses
 * set through setViewModel and getViewModel returns.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel;

public abstract class SearchResultTabBinding extends ViewDataBinding {
    protected TraditionalSearchResultViewModel viewModel;
    // views
    public final LinearLayout buttonContainer;
    public final MaterialButton goToAmazonCardView;

    /**
     * The button comes before the container here, the opposite of the field order.
     */
    protected SearchResultTabBinding(Object component, View root, int localFieldCount
        , MaterialButton goToAmazonCardView
        , LinearLayout buttonContainer
     ) {
        super(component, root, localFieldCount);
        this.goToAmazonCardView = goToAmazonCardView;
        this.buttonContainer = buttonContainer;
    }

    public abstract void setViewModel(TraditionalSearchResultViewModel viewModel);

    @androidx.annotation.Nullable
    public TraditionalSearchResultViewModel getViewModel() {
        return viewModel;
    }
}
