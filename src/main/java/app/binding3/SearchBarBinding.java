/*
 * Base binding for a search bar layout: a card holding an ActionEditText with clear and search
 * icons, bound to a SearchBooksViewModel.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.page.search.normal.SearchBooksViewModel;

public abstract class SearchBarBinding extends ViewDataBinding {
  public final MaterialCardView searchBooksCardView;

  public final ActionEditText searchEditText;

  public final AppCompatImageView clearIcon;

  public final AppCompatImageView searchIcon;

  /**
   * Null until a subclass's setViewModel assigns it.
   */
  protected SearchBooksViewModel mViewModel;

  protected SearchBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView searchBooksCardView, ActionEditText searchEditText, AppCompatImageView clearIcon,
      AppCompatImageView searchIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.searchBooksCardView = searchBooksCardView;
    this.searchEditText = searchEditText;
    this.clearIcon = clearIcon;
    this.searchIcon = searchIcon;
  }

  /**
   * Abstract, so concrete bindings decide how the model is stored and the views refreshed;
   * getViewModel reads the field they fill.
   */
  public abstract void setViewModel(SearchBooksViewModel viewModel);

    @androidx.annotation.Nullable
    public SearchBooksViewModel getViewModel() {
        return mViewModel;
    }
}
