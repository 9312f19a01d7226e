/*
 * Holds the four views of a book-cover layout as public final fields, each assigned once in the
 * constructor from the views the subclass maps. It also keeps a cover model that a concrete
 * binding stores and getCoverModel returns.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;

import app.ui.state.HomeCategoryUiState;
import io.supercharge.shimmerlayout.ShimmerLayout;

public abstract class BookCoverBaseBinding extends androidx.databinding.ViewDataBinding {

  public final AppCompatTextView classicalName;

  public final MaterialCardView coverCard;

  public final AppCompatImageView coverImage;

  public final ShimmerLayout loadingView;

  /**
   * Set only by a subclass; it stays null until one assigns it, and getCoverModel then reports
   * null.
   */
  protected HomeCategoryUiState coverModel;

  protected BookCoverBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView classicalName, MaterialCardView coverCard, AppCompatImageView coverImage,
      ShimmerLayout loadingView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.classicalName = classicalName;
    this.coverCard = coverCard;
    this.coverImage = coverImage;
    this.loadingView = loadingView;
  }

    @androidx.annotation.Nullable
    public HomeCategoryUiState getCoverModel() {
        return coverModel;
    }
}
