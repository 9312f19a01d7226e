package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import searchresult.SearchResultSectionHeaderItem;

/**
 * Holds a single text view for a section header; the model is set by the subclass.
 */
public abstract class TextItemBaseBinding extends androidx.databinding.ViewDataBinding {

  public final AppCompatTextView textView;

  protected SearchResultSectionHeaderItem textModel;

  protected TextItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }

  public abstract void setTextModel(SearchResultSectionHeaderItem textModel);
}
