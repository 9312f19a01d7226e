/*
 * Declares a web book detail screen's views for a subclass to supply (a root FrameLayout, an
 * included header binding, a scroll view and a chapter list) together with the
 * WebBookDetailViewModel bound to them.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.book.detail.web.WebBookDetailViewModel;

public abstract class WebBookDetailBinding extends ViewDataBinding {

    public final FrameLayout container;

    /**
     * An included binding, not a plain view; it is typed as the header binding despite its name.
     */
    public final ItemWebBookDetailHeaderBinding errorView;

    public final NestedScrollView scrollView;

    public final RecyclerView chapterList;

    /**
     * Null until a subclass stores a model, so getViewModel can return null.
     */
    protected WebBookDetailViewModel viewModel;

    protected WebBookDetailBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout container,
            ItemWebBookDetailHeaderBinding errorView, NestedScrollView scrollView, RecyclerView chapterList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container=container;
        this.errorView=errorView;
        this.scrollView=scrollView;
        this.chapterList=chapterList;
    }


    @androidx.annotation.Nullable
    public WebBookDetailViewModel getViewModel() {
        return viewModel;
    }
}
