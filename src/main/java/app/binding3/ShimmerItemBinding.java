/*
 * Binds a shimmer placeholder item that has no variables: a ShimmerLayout root wrapping an item
 * LinearLayout and a cover image. mapBindings fills three slots, with the root in slot 0 and the
 * two id-mapped views in slots 1 and 2. The constructor passes the image and the inner layout to
 * IconListBinding. Rebinding only clears the dirty flag.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.solviria.app.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

public class ShimmerItemBinding extends IconListBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.itemRootView, 1);
        sViewsWithIds.put(R.id.coverIv, 2);
    }
    /**
     * Holds the ShimmerLayout from slot 0; setRootTag below uses the constructor's root argument
     * instead.
     */
    private final ShimmerLayout root;

    public ShimmerItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ShimmerItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow IconListBinding's order: the cover image from slot 2, then the item
        // layout from slot 1.
        super(bindingComponent, root, 0
            , (AppCompatImageView) bindings[2]
            , (LinearLayout) bindings[1]
            );
        this.root = (ShimmerLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // With no variables, 0x1 is the only bit, and it means a full rebind.
                mDirtyFlags = 0x1L;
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
    public boolean setVariable(int variableId, Object variable)  {
        // Any id is reported as set, and the value is ignored.
        return true;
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
    private long mDirtyFlags = -1L;
}
