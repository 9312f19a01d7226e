/*
 * Binds a category screen made of a refresh layout and two lists, and accepts a
 * BookAllCategoryViewModel under variable id 8. The constructor maps three views, hands them to
 * BookAllCategoryBinding and marks everything dirty. setViewModel only stores the model, and
 * executeBindings clears the pending flag without writing anything to the views.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.R;
import com.solviria.app.page.category.BookAllCategoryViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class CategoryBookBinding extends BookAllCategoryBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * All bits stay set until the first executeBindings, so hasPendingBindings starts out true.
     */
    private long dirtyFlags = -1L;

    public CategoryBookBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Three slots: the root refresh layout at 0, and the two lists at the slots given to their
        // ids in the static block.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private CategoryBookBinding(androidx.databinding.DataBindingComponent component, View root, Object[] bindings) {
        // Slot 2 (book_recyclerView) is passed before slot 1 (category_recyclerView) to match the
        // superclass parameter order.
        super(component, root, 0, (RecyclerView) bindings[2], (RecyclerView) bindings[1], (SmartRefreshLayout) bindings[0]);
        mRefreshLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Id 8 is the only variable this binding takes. A value sent with it must be a
        // BookAllCategoryViewModel or the cast throws ClassCastException; any other id returns
        // false.
        boolean variableSet = true;
    if (8 == variableId) {
            setViewModel((BookAllCategoryViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(BookAllCategoryViewModel ViewModel) {
        // Stores the model without setting a dirty bit or requesting a rebind, so this call alone
        // does not refresh any view.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.category_recyclerView, 1);
        sViewsWithIds.put(R.id.book_recyclerView, 2);
    }

}
