package app.binding3;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.category.recommend.BookRecommendDetailViewModel;
import com.solviria.app.page.category.recommend.widget.LoadingButtonView;

public abstract class RecommendDetailBaseBinding extends ViewDataBinding {

    // variables
    protected BookRecommendDetailViewModel viewModel;
    // views
    public final LoadingButtonView loadingButton;
    public final ImageView coverView;
    public final LinearLayout container;
    public final AppCompatImageView backIcon;
    public final AppCompatImageView shareIcon;
    public final MaterialCardView cardView;
    public final NestedScrollView scrollView;
    public final LoadingButtonView loadingButton2;

    protected RecommendDetailBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,LoadingButtonView loadingButton
                ,ImageView coverView
                ,LinearLayout container
                ,AppCompatImageView backIcon
                ,AppCompatImageView shareIcon
                ,MaterialCardView cardView
                ,NestedScrollView scrollView
                ,LoadingButtonView loadingButton2
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.loadingButton = loadingButton;
        this.coverView = coverView;
        this.container = container;
        this.backIcon = backIcon;
        this.shareIcon = shareIcon;
        this.cardView = cardView;
        this.scrollView = scrollView;
        this.loadingButton2 = loadingButton2;
    }
}
