/*
 * Base binding for a header with an avatar image, two icons and a linear layout, plus a
 * HomeViewModel slot. Subclasses supply setViewModel. getViewModel only returns the protected
 * field, which is null until something assigns it.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeHeaderBinding extends ViewDataBinding {
    public final ShapeableImageView avatarSiv;
    public final AppCompatImageView configIv;
    public final AppCompatImageView ralravexIconIv;
    public final LinearLayout updatePaddingView;
    protected HomeViewModel viewModel;

    protected HomeHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ShapeableImageView avatarSiv, AppCompatImageView configIv, AppCompatImageView ralravexIconIv,
        LinearLayout updatePaddingView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.avatarSiv = avatarSiv;
        this.configIv = configIv;
        this.ralravexIconIv = ralravexIconIv;
        this.updatePaddingView = updatePaddingView;
    }
    /**
     * Abstract, so each concrete binding decides how the model is stored and when its views
     * refresh.
     */
    public abstract void setViewModel(HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
