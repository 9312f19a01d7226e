/*
 * Declares the shared shape of the advanced-search binding: a final searchContainer view set once
 * by the constructor, and a view-model field that subclasses assign and getViewModel returns.
 */
package app.binding3;

import android.view.View;

import com.solviria.app.page.search.advance.AdvanceSearchViewModel;

public abstract class AdvanceSearchBindingBase extends androidx.databinding.ViewDataBinding {
    public final androidx.fragment.app.FragmentContainerView searchContainer;
    /**
     * Null until a subclass's setter stores a view model.
     */
    protected AdvanceSearchViewModel mViewModel;
    protected AdvanceSearchBindingBase(Object _bindingComponent, View _root,int _localFieldCount
        ,androidx.fragment.app.FragmentContainerView searchContainer
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.searchContainer = searchContainer;
    }

    @androidx.annotation.Nullable
    public AdvanceSearchViewModel getViewModel() {
        return mViewModel;
    }
}
