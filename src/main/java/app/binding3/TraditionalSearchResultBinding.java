/*
 * Abstract binding base for a traditional search result screen. It holds a FrameLayout and a retry
 * button as public finals, and a TraditionalSearchResultViewModel that a subclass stores through
 * setViewModel and callers read through getViewModel.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel;

public abstract class TraditionalSearchResultBinding extends ViewDataBinding {

    public final FrameLayout frame;
    public final MaterialButton retryBtn;
    protected TraditionalSearchResultViewModel viewModel;

    protected TraditionalSearchResultBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout frame, MaterialButton retryBtn) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frame = frame;
        this.retryBtn = retryBtn;
    }

    /**
     * Implementations store the model into the protected field and schedule the bind that applies
     * it.
     */
    public abstract void setViewModel(TraditionalSearchResultViewModel viewModel);

    /**
     * Returns null until an implementation of setViewModel has stored a model.
     */
    @androidx.annotation.Nullable
    public TraditionalSearchResultViewModel getViewModel() {
        return viewModel;
    }
}
