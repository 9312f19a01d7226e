/*
 * Abstract base that holds only a HomeViewModel and declares no views. The constructor forwards
 * the root and local field count, and getViewModel returns whatever a subclass has stored, which
 * may be null.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeViewModelBaseBinding extends ViewDataBinding {

    // variables
    protected HomeViewModel viewModel;

    protected HomeViewModelBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
    ) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
