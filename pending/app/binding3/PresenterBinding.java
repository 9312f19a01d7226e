package app.binding3;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.ui.item.SearchResultMoreItem;

/**
 * Layout with no views of its own, bound only through the presenter.
 */
public abstract class PresenterBinding extends ViewDataBinding {
    protected SearchResultMoreItem presenter;

    protected PresenterBinding(Object component, View root, int localFieldCount
     ) {
        super(component, root, localFieldCount);
    }

    public abstract void setPresenter(SearchResultMoreItem presenter);
}
