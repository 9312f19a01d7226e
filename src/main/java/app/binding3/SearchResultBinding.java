/*
 * Holds the search result screen's fragment container and two included bindings, the tab content
 * and the tab bar, plus a nullable view model. No setter is declared, so getViewModel returns only
 * what a subclass stored.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel;

public abstract class SearchResultBinding extends ViewDataBinding {
    protected TraditionalSearchResultViewModel viewModel;
    // views
    public final TraditionalSearchResultBinding tabContent;
    public final SearchResultTabBinding tabBar;
    public final FragmentContainerView fragmentContainer;

    /**
     * The included bindings arrive already built and are stored just like the views.
     */
    protected SearchResultBinding(Object component, View root, int localFieldCount
        , TraditionalSearchResultBinding tabContent
        , SearchResultTabBinding tabBar
        , FragmentContainerView fragmentContainer
     ) {
        super(component, root, localFieldCount);
        this.tabContent = tabContent;
        this.tabBar = tabBar;
        this.fragmentContainer = fragmentContainer;
    }


    @androidx.annotation.Nullable
    public TraditionalSearchResultViewModel getViewModel() {
        return viewModel;
    }
}
