/*
 * Binds a layout holding one button inside a linear container and exposes both views to its parent
 * type, but pushes no data into them. It accepts a search-result view model under variable id 61
 * and only stores it. Its dirty flags exist so the data-binding framework sees one pending pass
 * after construction, and that pass clears them.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;
import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel;

public class AmazonCardBinding extends SearchResultTabBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The button has no binding expression, so it is found by its view id and placed in slot
        // 1; slot 0 is the root container.
        sViewsWithIds.put(R.id.goToAmazonCardView, 1);
    }

    public AmazonCardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private AmazonCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (MaterialButton) bindings[1]
            , (LinearLayout) bindings[0]
            );
        this.buttonContainer.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with the single invalidate bit and schedules the
        // first, empty, binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (61 == variableId) {
            setViewModel((TraditionalSearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable TraditionalSearchResultViewModel ViewModel) {
        // Only stores the reference: no flag is set and no rebind is requested, because
        // executeBindings reads nothing from it.
        this.viewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
