/*
 * Base binding for a home recommended book item. It holds a card, a cover image, a ShimmerLayout
 * from the shimmerlayout library and a frame container, with a HomeRecommendBookUiState variable.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import app.ui.state.HomeRecommendBookUiState;
import io.supercharge.shimmerlayout.ShimmerLayout;

public abstract class ShimmerBinding extends ViewDataBinding {
  public final MaterialCardView card;

  public final AppCompatImageView cover;

  public final ShimmerLayout shimmer;

  public final FrameLayout container;

  /**
   * Null until a subclass assigns it; getViewModel returns it as is.
   */
  protected HomeRecommendBookUiState mViewModel;

  protected ShimmerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView card, AppCompatImageView cover, ShimmerLayout shimmer,
      FrameLayout container) {
    super(_bindingComponent, _root, _localFieldCount);
    this.card = card;
    this.cover = cover;
    this.shimmer = shimmer;
    this.container = container;
  }

    @androidx.annotation.Nullable
    public HomeRecommendBookUiState getViewModel() {
        return mViewModel;
    }
}
