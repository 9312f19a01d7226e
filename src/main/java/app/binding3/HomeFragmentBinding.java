/*
 * Holds typed references to the home screen's views and its view model. Subclasses implement
 * setViewModel, and getViewModel returns whatever they stored. The class declares no binding
 * logic, and the constructor stores each view in a public final field.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeFragmentBinding extends ViewDataBinding {
    protected HomeViewModel viewModel;
    // views
    public final AppCompatImageView bannerIcon;
    public final FrameLayout bannerContainer;
    public final LinearLayout sectionLayout;
    public final ConstraintLayout rootLayout;
    public final AppCompatTextView titleText;
    public final AppCompatTextView subtitleText;
    public final LinearLayout shelfLayout;
    public final LinearLayout recentLayout;
    public final LinearLayout statsLayout;
    public final AppCompatTextView footerText;

    /**
     * Views must be passed in this order, and each is stored in the field of the same name.
     */
    protected HomeFragmentBinding(Object component, View root, int localFieldCount
        , AppCompatImageView bannerIcon
        , FrameLayout bannerContainer
        , LinearLayout sectionLayout
        , ConstraintLayout rootLayout
        , AppCompatTextView titleText
        , AppCompatTextView subtitleText
        , LinearLayout shelfLayout
        , LinearLayout recentLayout
        , LinearLayout statsLayout
        , AppCompatTextView footerText
     ) {
        super(component, root, localFieldCount);
        this.bannerIcon = bannerIcon;
        this.bannerContainer = bannerContainer;
        this.sectionLayout = sectionLayout;
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.shelfLayout = shelfLayout;
        this.recentLayout = recentLayout;
        this.statsLayout = statsLayout;
        this.footerText = footerText;
    }

    public abstract void setViewModel(HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
