/*
 * Abstract base that keeps the view references of one layout and its view model. A concrete
 * subclass resolves the views, passes them to this constructor and implements setViewModel, which
 * is expected to store into mViewModel so getViewModel can return it.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.HomeViewModel;

/**
 * Views of the library tab (fragment_my_library): the book list, its container, the bottom action
 * card, the root and the included library header, plus the home view model.
 */
public abstract class HomeBooksBaseBinding extends ViewDataBinding {

    public final RecyclerView allBooksRecyclerView;

    public final LinearLayout bookLibraryListContainer;

    public final MaterialCardView bottomCardView;

    public final ConstraintLayout contentLayout;

    /**
     * This is a nested binding for an included layout rather than a plain view.
     */
    public final AppBarBinding appBar;

    @Nullable
    protected HomeViewModel mViewModel;

    protected HomeBooksBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView allBooksRecyclerView, LinearLayout bookLibraryListContainer,
            MaterialCardView bottomCardView, ConstraintLayout contentLayout, AppBarBinding appBar) {
        // The local field count is how many observable slots ViewDataBinding reserves for the
        // subclass to watch.
        super(_bindingComponent, _root, _localFieldCount);
        this.allBooksRecyclerView = allBooksRecyclerView;
        this.bookLibraryListContainer = bookLibraryListContainer;
        this.bottomCardView = bottomCardView;
        this.contentLayout = contentLayout;
        this.appBar = appBar;
    }

    public abstract void setViewModel(@Nullable HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        // Null until a subclass stores a view model in mViewModel.
        return mViewModel;
    }
}
