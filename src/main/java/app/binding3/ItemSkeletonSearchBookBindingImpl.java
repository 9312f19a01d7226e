/*
 * Binds a shimmer placeholder row with a root ShimmerLayout, a LinearLayout and a cover image; it
 * declares no bound data, so binding only clears its dirty flags.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

public class ItemSkeletonSearchBookBindingImpl extends ImageLayoutBinding  {

    private static final ViewDataBinding.IncludedLayouts INCLUDE_NONE = null;
    private static final SparseIntArray VIEW_ID_MAP;

    static {
        // mapBindings fills three slots: the root at 0, itemRootView at 1 and coverIv at 2,
        // matching the casts in the private constructor.
        VIEW_ID_MAP = new SparseIntArray();
        VIEW_ID_MAP.put(R.id.itemRootView, 1);
        VIEW_ID_MAP.put(R.id.coverIv, 2);
    }
    private final ShimmerLayout mShimmerLayout;

    public ItemSkeletonSearchBookBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, INCLUDE_NONE, VIEW_ID_MAP));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    private long mDirtyFlags = -1;

    private ItemSkeletonSearchBookBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (AppCompatImageView) bindings[2]
            , (LinearLayout) bindings[1]
            );
        this.mShimmerLayout = (ShimmerLayout) bindings[0];
        // The root's binding tag is cleared, then setRootTag stores this binding on the root so it
        // can be found from the view.
        this.mShimmerLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, Object variableValue) {
        return true;
    }

    @Override
    protected void executeBindings() {
        // With nothing to bind, resetting the flags under the lock is all that is needed for
        // hasPendingBindings to report false afterwards.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
