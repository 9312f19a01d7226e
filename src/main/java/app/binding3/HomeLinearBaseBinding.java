/*
 * Abstract binding with one LinearLayout root and a view model. Subclasses must implement
 * setViewModel, which is where the field gets written, and getViewModel returns that field, or
 * null before it is set.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeLinearBaseBinding extends androidx.databinding.ViewDataBinding {

  public final LinearLayout linearRoot;

  protected HomeViewModel viewModel;

  protected HomeLinearBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout linearRoot) {
    super(_bindingComponent, _root, _localFieldCount);
    this.linearRoot = linearRoot;
  }

  public abstract void setViewModel(HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
