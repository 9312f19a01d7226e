/*
 * Declares the root FrameLayout of an AI search error panel and the AISearchResultViewModel a
 * subclass binds to it.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

public abstract class IncludeAiSearchErrorBinding extends ViewDataBinding {

    public final FrameLayout container;

    /**
     * Set through setViewModel; null until then.
     */
    protected AISearchResultViewModel viewModel;

    protected IncludeAiSearchErrorBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container=container;
    }

    public abstract void setViewModel(AISearchResultViewModel vm);


    @androidx.annotation.Nullable
    public AISearchResultViewModel getViewModel() {
        return viewModel;
    }
}
