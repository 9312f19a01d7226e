/*
 * Abstract base pairing a text view and a LoadingView with a SearchResultHeaderUiState held in
 * loadingState. It has no setter or binding logic of its own; getLoadingState returns the field,
 * which stays null until a subclass assigns it.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import app.search.ui.SearchResultHeaderUiState;
import com.solviria.app.core.uicommon.widget.LoadingView;

public abstract class LoadingBaseBinding extends ViewDataBinding {

    // variables
    protected SearchResultHeaderUiState loadingState;
    // views
    public final AppCompatTextView textView;
    public final LoadingView loadingView;

    protected LoadingBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,AppCompatTextView textView
                ,LoadingView loadingView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.textView = textView;
        this.loadingView = loadingView;
    }

    @androidx.annotation.Nullable
    public SearchResultHeaderUiState getLoadingState() {
        return loadingState;
    }
}
