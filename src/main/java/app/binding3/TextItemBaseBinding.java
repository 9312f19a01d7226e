/*
 * Abstract binding for a single text view backed by a search-result header model. Subclasses
 * implement setTextModel to store the model, and getTextModel returns it, or null before any is
 * set.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.search.ui.SearchResultHeaderUiState;

public abstract class TextItemBaseBinding extends androidx.databinding.ViewDataBinding {

  public final AppCompatTextView textView;

  protected SearchResultHeaderUiState textModel;

  protected TextItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }

  public abstract void setTextModel(SearchResultHeaderUiState textModel);

    @androidx.annotation.Nullable
    public SearchResultHeaderUiState getTextModel() {
        return textModel;
    }
}
