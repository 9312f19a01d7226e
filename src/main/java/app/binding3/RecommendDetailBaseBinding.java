/*
 * Abstract base for a book recommendation detail screen. It stores eight views, including two
 * LoadingButtonView buttons, a cover image, a card, a bottom container and a scroll view, and
 * keeps a BookRecommendDetailViewModel in viewModel. The constructor forwards the root and local
 * field count and assigns each argument to a field. getViewModel returns the model, which is null
 * until a subclass sets it.
 */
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
    public final LoadingButtonView addToBookshelfView;
    public final ImageView coverView;
    public final LinearLayout bottomContainer;
    public final AppCompatImageView backIcon;
    public final AppCompatImageView coverIv;
    public final MaterialCardView cardView;
    public final NestedScrollView scrollView;
    public final LoadingButtonView startReading;

    /**
     * Parameter names do not match the fields. For example, loadingButton becomes
     * addToBookshelfView, container becomes bottomContainer, shareIcon becomes coverIv and
     * loadingButton2 becomes startReading. Callers must follow this positional order.
     */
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
        this.addToBookshelfView = loadingButton;
        this.coverView = coverView;
        this.bottomContainer = container;
        this.backIcon = backIcon;
        this.coverIv = shareIcon;
        this.cardView = cardView;
        this.scrollView = scrollView;
        this.startReading = loadingButton2;
    }

    @androidx.annotation.Nullable
    public BookRecommendDetailViewModel getViewModel() {
        return viewModel;
    }
}
