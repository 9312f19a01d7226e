/*
 * Base binding for a web book detail header item. It holds twelve views: the back button, cover
 * card, container and image, title, info block, divider, subtitle, status, introduction view, and
 * category and word count texts. Subclasses bind a WebBookDetailHeaderUiState through
 * setViewModel.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.book.detail.web.widget.WebBookIntroductionView;

import app.webbook.detail.WebBookDetailHeaderUiState;

public abstract class ItemWebBookDetailHeaderBinding extends ViewDataBinding {
  public final AppCompatImageView back;

  public final MaterialCardView coverCard;

  public final ConstraintLayout coverContainer;

  public final AppCompatImageView coverImage;

  public final AppCompatTextView title;

  public final ConstraintLayout infoContainer;

  public final View divider;

  public final AppCompatTextView subtitle;

  public final AppCompatTextView status;

  /**
   * Typed as the custom WebBookIntroductionView, so callers can use its own methods without a
   * cast.
   */
  public final WebBookIntroductionView introduction;

  public final AppCompatTextView categoryText;

  public final AppCompatTextView wordCountText;

  /**
   * Holds a WebBookDetailHeaderUiState and is null until a subclass assigns it, which getViewModel
   * reflects.
   */
  protected WebBookDetailHeaderUiState mViewModel;

  protected ItemWebBookDetailHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView back, MaterialCardView coverCard, ConstraintLayout coverContainer,
      AppCompatImageView coverImage, AppCompatTextView title, ConstraintLayout infoContainer,
      View divider, AppCompatTextView subtitle, AppCompatTextView status,
      WebBookIntroductionView introduction, AppCompatTextView categoryText,
      AppCompatTextView wordCountText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.coverCard = coverCard;
    this.coverContainer = coverContainer;
    this.coverImage = coverImage;
    this.title = title;
    this.infoContainer = infoContainer;
    this.divider = divider;
    this.subtitle = subtitle;
    this.status = status;
    this.introduction = introduction;
    this.categoryText = categoryText;
    this.wordCountText = wordCountText;
  }

  /**
   * Abstract, so each concrete binding defines how a new state is stored and when the views
   * refresh.
   */
  public abstract void setViewModel(WebBookDetailHeaderUiState viewModel);

    @androidx.annotation.Nullable
    public WebBookDetailHeaderUiState getViewModel() {
        return mViewModel;
    }
}
