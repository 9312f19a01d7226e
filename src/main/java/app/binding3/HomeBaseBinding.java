/*
 * Abstract base for the home screen binding. It stores the book list, two container layouts, the
 * included title bar binding and the refresh layout. It also keeps the HomeViewModel that
 * FragmentHomeBindingImpl assigns in setViewModel and getViewModel returns.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.home.HomeViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class HomeBaseBinding extends ViewDataBinding {

    // variables
    protected HomeViewModel viewModel;
    // views
    public final RecyclerView allBooksRecyclerView;
    /**
     * Holds the layout passed as the leftContainer argument.
     */
    public final LinearLayout bookLibraryListContainer;
    public final LinearLayout rightContainer;
    /**
     * Unlike the other fields this holds a nested binding, not a view. FragmentHomeBindingImpl
     * forwards its model, lifecycle owner and rebinds to it.
     */
    public final HomeHeaderBinding titleBar;
    public final SmartRefreshLayout refreshLayout;

    protected HomeBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,RecyclerView recyclerView
                ,LinearLayout leftContainer
                ,LinearLayout rightContainer
                ,HomeHeaderBinding titleBar
                ,SmartRefreshLayout refreshLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.allBooksRecyclerView = recyclerView;
        this.bookLibraryListContainer = leftContainer;
        this.rightContainer = rightContainer;
        this.titleBar = titleBar;
        this.refreshLayout = refreshLayout;
    }

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
