/*
 * Binds an AddVoiceAvatar to a two-view item made of a root FrameLayout and a ShapeableImageView.
 * Nothing is read from the item while binding. The only binding work is installing a
 * PositionClickListener with id 1 on the image when bit 0x2 is set, which happens through
 * invalidateAll at construction. A click then returns through onItemClick, which reads the current
 * mItem and calls its invokeClick. So setItem changes what a click targets immediately, even
 * though the rebind it requests has nothing to apply for bit 0x1.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;

import app.ui.binding.ViewBindings;
import com.solviria.feature.valnetro.impl.BR;
import bririvo.VoiceAvatarItem;

/**
 * Implements ClickCallback so the listener with id 1 can route image clicks back here.
 */
public class VoiceAvatarBinding extends BaseVoiceAvatarBinding implements listener.PositionClickListener.ClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Both are null, so the views are read from slots 0 and 1 without an include table or an
        // id map.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final FrameLayout frameLayout;
    @NonNull
    private final ShapeableImageView avatarImage;
    // listeners
    private final View.OnClickListener clickListener;

    /**
     * Starts at -1, but the constructor's invalidateAll replaces it with 0x2.
     */
    private long mDirtyFlags = -1;

    public VoiceAvatarBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: the private constructor reads slot 0 as the root FrameLayout and slot 1 as
        // the image.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private VoiceAvatarBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
        );
        this.frameLayout = (FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.avatarImage = (ShapeableImageView) bindings[1];
        this.avatarImage.setTag(null);
        // Attaches this binding to the root view so it can later be looked up from that view.
        setRootTag(root);
        // listeners
        this.clickListener = new listener.PositionClickListener(this, 1);
        // Comes after the listener is built, so the first pass installs a non-null listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces the flags with 0x2, the only bit executeBindings acts on.
            mDirtyFlags = 0b10L;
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only BR.a is accepted and cast to AddVoiceAvatar; other ids return false.
        if (BR.a == variableId) {
            setItem((VoiceAvatarItem.AddVoiceAvatar) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable is registered to report changes.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A flags value of 0x1 from setItem alone skips this, since the listener looks up mItem at
        // click time.
        if ((dirtyFlags & 0x2L) != 0) {
                ViewBindings.setClickListener(this.avatarImage, clickListener);
        }
    }
    // callback impls
    @Override
    public final void onItemClick(int callbackId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        VoiceAvatarItem.AddVoiceAvatar item = mItem;
        // callbackId is not checked. With only id 1 in use, every click goes to invokeClick, or
        // nowhere if no item is set.
        if (item != null) {
            item.invokeClick();
        }
    }
    /**
     * Marks 0x1, notifies BR.a and requests a rebind; executeBindings has nothing to apply for
     * 0x1.
     */
    public void setItem(@Nullable VoiceAvatarItem.AddVoiceAvatar Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.a);
        super.requestRebind();
    }
}
