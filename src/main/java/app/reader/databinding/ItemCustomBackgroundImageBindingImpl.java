/*
 * Binds the custom background image item, which has no variables. mapBindings fills 3 slots: slot
 * 0 is the root card, slot 1 the background image and slot 2 the add icon. The card is passed to
 * the superclass and read back as imageCard.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

public class ItemCustomBackgroundImageBindingImpl extends ItemCustomBackgroundImageBinding {
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    private long mDirtyFlags = -1;

    static {
        VIEW_IDS.put(R.id.iv_background_image, 1);
        VIEW_IDS.put(R.id.iv_add, 2);
    }

    public ItemCustomBackgroundImageBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, VIEW_IDS));
    }

    private ItemCustomBackgroundImageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] objs) {
        // The superclass takes the add icon (slot 2) before the background image (slot 1), the
        // reverse of slot order.
        super(bindingComponent, root, 0, (MaterialCardView) objs[0], (AppCompatImageView) objs[2],
                (AppCompatImageView) objs[1]);
        imageCard.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The flag is read and written under this binding's lock in every method that uses it.
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false means no field change ever triggers a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
