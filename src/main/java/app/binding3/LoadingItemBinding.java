/*
 * Holds the views of a loading row: a progress indicator, an icon and a text under a LinearLayout
 * root. It binds no variables, so a rebind only clears its dirty flag. The views are exposed
 * through the fields the parent type receives and are set by other code.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.R;

public class LoadingItemBinding extends LoadingBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Four views in all: the root is index 0, and these three are found by id at indices 1 to
        // 3.
        sViewsWithIds.put(R.id.progressIndicator, 1);
        sViewsWithIds.put(R.id.iconIv, 2);
        sViewsWithIds.put(R.id.textTv, 3);
    }
    private final LinearLayout root;

    /**
     * Starts at -1 so hasPendingBindings is true until invalidateAll sets the single full-rebind
     * bit 0x1; executeBindings clears it.
     */
    private long dirtyFlags = -1;
    public LoadingItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private LoadingItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passed in the parent's constructor order: icon 2, progress indicator 1, text 3.
        super(bindingComponent, root, 0
            , (AppCompatImageView) bindings[2]
            , (CircularProgressIndicator) bindings[1]
            , (AppCompatTextView) bindings[3]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x1L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id without storing it.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
