/*
 * Holds the views of the AI search result screen: a result list, a root ConstraintLayout and three
 * included bindings. A nullable AISearchResultViewModel is exposed through getViewModel. The
 * constructor stores each argument once in a final field.
 */
package app.binding3;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

public abstract class FragmentAiSearchResultBinding extends androidx.databinding.ViewDataBinding {
    public final AiSearchResultBinding emptyBinding;
    /**
     * Included layouts are held as their own bindings, so their views are reached through these
     * fields rather than directly.
     */
    public final IncludeAiSearchErrorBinding filterBinding;
    public final AiSearchResultEmptyBinding footerBinding;
    public final ConstraintLayout rootLayout;
    public final RecyclerView resultList;
    protected AISearchResultViewModel mViewModel;
    protected FragmentAiSearchResultBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,androidx.recyclerview.widget.RecyclerView resultList
        ,IncludeAiSearchErrorBinding filterBinding
        ,AiSearchResultEmptyBinding footerBinding
        ,AiSearchResultBinding emptyBinding
        ,androidx.constraintlayout.widget.ConstraintLayout rootLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.resultList = resultList;
        this.filterBinding = filterBinding;
        this.footerBinding = footerBinding;
        this.emptyBinding = emptyBinding;
        this.rootLayout = rootLayout;
    }

    @androidx.annotation.Nullable
    public AISearchResultViewModel getViewModel() {
        // Null until a subclass assigns mViewModel.
        return mViewModel;
    }
}
