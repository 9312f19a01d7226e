/*
 * Abstract binding base for a home banner section. It exposes a Banner and its RectangleIndicator
 * as public finals, and holds a HomeViewModel that a subclass stores through setViewModel and
 * callers read through getViewModel.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.HomeViewModel;
import com.youth.banner.Banner;
import com.youth.banner.indicator.RectangleIndicator;

public abstract class ItemHomeSectionBannerBinding extends ViewDataBinding {

    public final Banner banner;
    public final RectangleIndicator indicator;
    protected HomeViewModel viewModel;

    protected ItemHomeSectionBannerBinding(Object _bindingComponent, View _root, int _localFieldCount, Banner banner, RectangleIndicator indicator) {
        super(_bindingComponent, _root, _localFieldCount);
        this.banner = banner;
        this.indicator = indicator;
    }

    /**
     * Subclasses implement this to store the model and schedule the bind that applies it.
     */
    public abstract void setViewModel(HomeViewModel viewModel);

    /**
     * Returns null until an implementation of setViewModel has stored a model.
     */
    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
