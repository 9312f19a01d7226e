/*
 * Holds the banner image view of the home banner item layout and the item state bound to it, and
 * leaves setItem to subclasses. The static inflate methods build the layout and return it as this
 * type; the three-argument form passes the default binding component.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.R;
import app.ui.state.HomeBannerItemUiState;

public abstract class BannerItemBinding extends ViewDataBinding {
    protected HomeBannerItemUiState item;
    // views
    public final ShapeableImageView bannerImage;

    protected BannerItemBinding(Object component, View root, int localFieldCount
        , ShapeableImageView bannerImage
     ) {
        super(component, root, localFieldCount);
        this.bannerImage = bannerImage;
    }

    public abstract void setItem(HomeBannerItemUiState item);

    public static BannerItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static BannerItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // inflateInternal inflates item_home_banner into root when attachToRoot is true, and the
        // cast relies on that layout producing a BannerItemBinding.
        return (BannerItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_home_banner, root, attachToRoot, component);
    }

    @androidx.annotation.Nullable
    public HomeBannerItemUiState getItem() {
        return item;
    }
}
