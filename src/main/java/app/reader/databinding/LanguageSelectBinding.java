/*
 * Holds final references to the language search field, its result list and the enclosing card, and
 * declares a bindable LanguageSelectViewModel slot. The class is abstract, so a concrete subclass
 * maps the layout and decides how the view model reaches the views.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.page.language.LanguageSelectViewModel;

public abstract class LanguageSelectBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatEditText searchEditText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialCardView cardView;

  /**
   * Stays null until a subclass assigns it.
   */
  @Bindable
  protected LanguageSelectViewModel mViewModel;

  protected LanguageSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatEditText searchEditText, RecyclerView recyclerView, MaterialCardView cardView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.searchEditText = searchEditText;
    this.recyclerView = recyclerView;
    this.cardView = cardView;
  }
}
