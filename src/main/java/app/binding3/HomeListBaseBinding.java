/*
 * Abstract binding that exposes one RecyclerView and keeps a view model field for subclasses to
 * assign. getViewModel returns that field, which is null until a subclass stores a model.
 */
package app.binding3;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeListBaseBinding extends androidx.databinding.ViewDataBinding {

  public final RecyclerView recyclerView;

  protected HomeViewModel viewModel;

  protected HomeListBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
  }

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
