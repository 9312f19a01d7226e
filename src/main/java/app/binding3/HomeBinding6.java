/*
 * Abstract binding that exposes one RecyclerView and holds a HomeViewModel. The setter is
 * abstract, so the concrete binding must assign the viewModel field; until it does, getViewModel
 * returns null.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeBinding6 extends ViewDataBinding {

    public final RecyclerView recyclerView;

    protected HomeViewModel viewModel;

    protected HomeBinding6(Object bindingComponent, View root, int localFieldCount, RecyclerView recyclerView) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
    }

    public abstract void setViewModel(@androidx.annotation.Nullable HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
