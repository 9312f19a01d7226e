/*
 * Abstract binding base that keeps the splash view model in a protected field for subclasses to
 * set, and exposes it through a getter that may return null.
 */
package app.binding3;

import android.view.View;

import com.solviria.app.page.splashscreen.SplashViewModel;

public abstract class SplashBinding extends androidx.databinding.ViewDataBinding {

    protected SplashViewModel splashViewModel;

    protected SplashBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    @androidx.annotation.Nullable
    public SplashViewModel getSplashViewModel() {
        return splashViewModel;
    }
}
