package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.page.home.HomeViewModel;

/**
 * Base for the home header layout; subclasses must implement setViewModel and bind the header
 * views.
 */
public abstract class HomeHeaderBinding extends ViewDataBinding {
    public final ShapeableImageView avatarImage;
    public final AppCompatImageView editIcon;
    public final AppCompatImageView closeIcon;
    public final LinearLayout layoutContainer;
    protected HomeViewModel viewModel;

    /**
     * Views are handed in by the generated subclass from its bindings array; _localFieldCount is
     * how many observables that subclass watches.
     */
    protected HomeHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ShapeableImageView avatarImage, AppCompatImageView editIcon, AppCompatImageView closeIcon,
        LinearLayout layoutContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.avatarImage = avatarImage;
        this.editIcon = editIcon;
        this.closeIcon = closeIcon;
        this.layoutContainer = layoutContainer;
    }
    public abstract void setViewModel(HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
