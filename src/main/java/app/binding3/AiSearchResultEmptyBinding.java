/*
 * Abstract binding that exposes one LinearLayout and holds an AISearchResultViewModel, which
 * getViewModel returns and which may be null.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

public abstract class AiSearchResultEmptyBinding extends ViewDataBinding {

    public final LinearLayout linearLayout;

    protected AISearchResultViewModel viewModel;

    protected AiSearchResultEmptyBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout linearLayout) {
        super(bindingComponent, root, localFieldCount);
        this.linearLayout = linearLayout;
    }

    /**
     * Abstract, so the concrete binding must assign the viewModel field itself, or getViewModel
     * keeps returning null.
     */
    public abstract void setViewModel(@androidx.annotation.Nullable AISearchResultViewModel viewModel);

    @androidx.annotation.Nullable
    public AISearchResultViewModel getViewModel() {
        return viewModel;
    }
}
