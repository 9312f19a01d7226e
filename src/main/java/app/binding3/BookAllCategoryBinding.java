/*
 * Abstract data-binding base for a screen that holds a book list and a category list, both
 * RecyclerViews, inside a SmartRefreshLayout, together with a BookAllCategoryViewModel reference.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.category.BookAllCategoryViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class BookAllCategoryBinding extends ViewDataBinding {

    /**
     * Protected and without a setter here, so only subclasses assign it.
     */
    protected BookAllCategoryViewModel mViewModel;

  public final RecyclerView bookRecyclerView;
  public final RecyclerView categoryRecyclerView;
  public final SmartRefreshLayout mRefreshLayout;

    protected BookAllCategoryBinding(Object _bindingComponent, View _root, int _localFieldCount
        , RecyclerView bookList
        , RecyclerView categoryList
        , SmartRefreshLayout refreshLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bookRecyclerView = bookList;
        this.categoryRecyclerView = categoryList;
        this.mRefreshLayout = refreshLayout;
    }


    /**
     * Returns null until a subclass has assigned mViewModel.
     */
    @androidx.annotation.Nullable
    public BookAllCategoryViewModel getViewModel() {
        return mViewModel;
    }
}
