/*
 * Holds a single TextSwitcher and a nullable HomeViewModel. Subclasses must implement
 * setViewModel, and getViewModel returns whatever that setter stored.
 */
package app.binding3;

import android.view.View;

import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeSwitcherBinding extends androidx.databinding.ViewDataBinding {
    public final android.widget.TextSwitcher switcher;
    protected HomeViewModel mViewModel;
    protected HomeSwitcherBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,android.widget.TextSwitcher switcher
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.switcher = switcher;
    }
    public abstract void setViewModel(HomeViewModel viewModel);


    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return mViewModel;
    }
}
