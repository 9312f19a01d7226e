/*
 * Base binding with no views of its own that keeps a nullable search-result-more state; subclasses
 * implement setPresenter, and getPresenter returns the stored value.
 */
package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.search.ui.SearchResultMoreUiState;

public abstract class PresenterBinding extends ViewDataBinding {
    protected SearchResultMoreUiState presenter;

    protected PresenterBinding(Object component, View root, int localFieldCount
     ) {
        super(component, root, localFieldCount);
    }

    public abstract void setPresenter(SearchResultMoreUiState presenter);

    @androidx.annotation.Nullable
    public SearchResultMoreUiState getPresenter() {
        return presenter;
    }
}
