/*
 * Base binding with no view fields that keeps a BookSourceUiState in mUiState for subclasses to
 * set; getUiState returns it, or null before one is assigned.
 */
package app.binding3;

import android.view.View;

import app.search.state.BookSourceUiState;

public abstract class PresenterFieldBinding extends androidx.databinding.ViewDataBinding {

    protected BookSourceUiState mUiState;

    protected PresenterFieldBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    @androidx.annotation.Nullable
    public BookSourceUiState getUiState() {
        return mUiState;
    }
}
