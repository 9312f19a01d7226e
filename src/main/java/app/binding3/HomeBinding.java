/*
 * Abstract base for the home layout, holding its RecyclerView and a nullable HomeViewModel. The
 * constructor's recyclerView parameter becomes myLibraryRecyclerView; subclasses implement
 * setViewModel, and getViewModel returns the stored value.
 */
package app.binding3;

import android.view.View;

public abstract class HomeBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.recyclerview.widget.RecyclerView myLibraryRecyclerView;
    @androidx.annotation.Nullable
    protected com.solviria.app.page.home.HomeViewModel mViewModel;

    protected HomeBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.recyclerview.widget.RecyclerView recyclerView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.myLibraryRecyclerView = recyclerView;
    }
    public abstract void setViewModel(@androidx.annotation.Nullable com.solviria.app.page.home.HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public com.solviria.app.page.home.HomeViewModel getViewModel() {
        return mViewModel;
    }
}
