/*
 * Base binding with no view references, only a nullable search recommend group state exposed
 * through getContentItem.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.search.state.SearchRecommendUiState;

public abstract class ListItemBinding extends ViewDataBinding {
  /**
   * Null until a subclass assigns it.
   */
  protected SearchRecommendUiState.GroupUiState mContentItem;

  protected ListItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

    @androidx.annotation.Nullable
    public SearchRecommendUiState.GroupUiState getContentItem() {
        return mContentItem;
    }
}
