/*
 * Holds one AppCompatTextView and a nullable HomeViewModel. setViewModel is left to subclasses,
 * and getViewModel returns the stored value, which is null before any call.
 */
package app.binding3;

import android.view.View;

import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeTextBinding extends androidx.databinding.ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatTextView textView;
    protected HomeViewModel mViewModel;
    protected HomeTextBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,androidx.appcompat.widget.AppCompatTextView textView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.textView = textView;
    }
    public abstract void setViewModel(HomeViewModel viewModel);


    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return mViewModel;
    }
}
