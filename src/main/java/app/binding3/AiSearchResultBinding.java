/*
 * Abstract base holding the four views of the AI search result layout and a nullable
 * AISearchResultViewModel. Subclasses supply the views through the constructor and must implement
 * setViewModel; getViewModel returns whatever was stored last.
 */
package app.binding3;

import android.view.View;

public abstract class AiSearchResultBinding extends androidx.databinding.ViewDataBinding {

    public final com.solviria.app.core.uicommon.widget.LoadingView loadingView;
    public final android.widget.FrameLayout dataContainer;
    public final androidx.appcompat.widget.AppCompatTextView searchProcessText;
    public final android.widget.LinearLayout searchProcessLayout;
    /**
     * Null until a subclass's setViewModel stores one; getViewModel returns it as is.
     */
    @androidx.annotation.Nullable
    protected com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel mViewModel;

    protected AiSearchResultBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.solviria.app.core.uicommon.widget.LoadingView loadingView
        , android.widget.FrameLayout dataContainer
        , androidx.appcompat.widget.AppCompatTextView searchProcessText
        , android.widget.LinearLayout searchProcessLayout
        ) {
        // _localFieldCount is passed straight on and sets how many observable slots the subclass
        // may register.
        super(_bindingComponent, _root, _localFieldCount);
        this.loadingView = loadingView;
        this.dataContainer = dataContainer;
        this.searchProcessText = searchProcessText;
        this.searchProcessLayout = searchProcessLayout;
    }
    public abstract void setViewModel(@androidx.annotation.Nullable com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel viewModel);

    @androidx.annotation.Nullable
    public com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel getViewModel() {
        return mViewModel;
    }
}
