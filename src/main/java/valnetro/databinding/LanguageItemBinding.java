/*
 * Binds a DefaultVoiceAvatar to a two-view item layout made of a root FrameLayout and a
 * ShapeableImageView. setItem stores the item, sets dirty bit 0x1 and requests a rebind.
 * executeBindings then snapshots and clears the bits and copies the item's image, selected state,
 * accessibility label and a selection-dependent stroke color onto the image. A
 * PositionClickListener with id 1 is installed on a full invalidate (bit 0x2), and its clicks
 * return through onItemClick to the current item's invokeClick. Every method that touches
 * mDirtyFlags does so inside synchronized(this).
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;

import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;
import bririvo.VoiceAvatarItem;

/**
 * Implements ClickCallback so that the PositionClickListener created with id 1 can route avatar
 * clicks back here.
 */
public class LanguageItemBinding extends BaseLanguageItemBinding implements listener.PositionClickListener.ClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Both are null, so mapBindings resolves the views without an include table or an id map.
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
     * Starts at -1 (all bits set), but the constructor's invalidateAll call overwrites it with
     * 0b10 before any binding pass.
     */
    private long mDirtyFlags = -1;

    public LanguageItemBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The private constructor reads slot 0 of the two-slot array as the root FrameLayout and
        // slot 1 as the image.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private LanguageItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observable local fields, which is why onFieldChange never has anything to
        // handle.
        super(bindingComponent, root, 0
        );
        // Each view's tag is reset to null once the view is held in its field.
        this.frameLayout = (FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.avatarImage = (ShapeableImageView) bindings[1];
        this.avatarImage.setTag(null);
        // Attaches this binding to the root view so it can later be looked up from that view.
        setRootTag(root);
        // listeners
        this.clickListener = new listener.PositionClickListener(this, 1);
        // Runs after the listener is built, so the first pass, driven by bit 0x2, installs a
        // non-null clickListener.
        invalidateAll();
    }

    /**
     * Replaces the flags with 0x2 rather than ORing them. Because the item block tests mask 0x3,
     * this alone re-reads the item and also reinstalls the click listener.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0b10L;
        }
        requestRebind();
    }

    /**
     * Any bit left by setItem or invalidateAll makes this true until executeBindings resets the
     * field to 0.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.k is accepted, and the value is cast to DefaultVoiceAvatar, so a non-null value of
     * another type throws ClassCastException. Any other id returns false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.k == variableId) {
            setItem((VoiceAvatarItem.DefaultVoiceAvatar) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Snapshot and clear under the lock, so a setItem that lands during the pass leaves
            // 0x1 set for the next pass instead of having it wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        VoiceAvatarItem.DefaultVoiceAvatar item = mItem;
        // Bit 0x1 (setItem) and bit 0x2 (invalidateAll) both require the item-derived values to be
        // recomputed. For example, flags 0b10 give itemDirtyFlags 2, which is nonzero.
        long itemDirtyFlags = dirtyFlags & 0x3L;
        // Defaults to false, so a null item renders as unselected with the plain stroke color.
        boolean itemIsSelected = false;
        java.lang.String itemAccessibilityLabel;
        ImageResData itemImageResData;
        int itemStrokeColor;

        if (itemDirtyFlags != 0) {
                if (item != null) {
                    itemImageResData = item.getImageResData();
                    itemIsSelected = item.getSelected();
                    itemAccessibilityLabel = item.getAccessibilityLabel();
                }
                else {
                    // With a null item, both the label and the image data handed to the views are
                    // null.
                    itemAccessibilityLabel = null;
                    itemImageResData = null;
                }
                // records which stroke color branch was taken
                if (itemDirtyFlags != 0) {
                    // 0x8 marks the selected branch and 0x4 the unselected one, on the local copy
                    // only.
                    if(itemIsSelected) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }
                // Worked case: getSelected() true picks the stroke_select_color resource, while
                // false or a null item picks stroke_color. Either is resolved to an int through
                // avatarImage.
                itemStrokeColor = getColorFromResource(this.avatarImage, itemIsSelected ? R.color.save_clone_voice__voice_avatar_item_stroke_select_color : R.color.save_clone_voice__voice_avatar_item_stroke_color);
        }
        else {
            // This branch is reached only when neither bit 0x1 nor 0x2 is set. The view block
            // below tests the same mask, so this 0 is never applied.
            itemStrokeColor = 0;
            itemAccessibilityLabel = null;
            itemImageResData = null;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            if(getBuildSdkInt() >= 4) {
                    this.avatarImage.setContentDescription(itemAccessibilityLabel);
            }
                this.avatarImage.setSelected(itemIsSelected);
                // ShapeableImageView.setStrokeColor takes a ColorStateList, hence the conversion
                // of the resolved int.
                this.avatarImage.setStrokeColor(androidx.databinding.adapters.Converters.convertColorToColorStateList(itemStrokeColor));
                ViewBindings.loadImage(this.avatarImage, itemImageResData, null);
        }
        // Only a full invalidate (0x2) reinstalls the listener, not setItem's 0x1, because the
        // listener reads mItem at click time rather than holding the item.
        if ((dirtyFlags & 0x2L) != 0) {
                ViewBindings.setClickListener(this.avatarImage, clickListener);
        }
    }
    // callback impls
    @Override
    public final void onItemClick(int callbackId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        VoiceAvatarItem.DefaultVoiceAvatar item = mItem;
        // callbackId is ignored because only id 1 exists. mItem is read at click time, so a click
        // after setItem(null) does nothing, and a click after a new setItem reaches the new item
        // even before the rebind.
        if (item != null) {
            item.invokeClick();
        }
    }
    /**
     * Stores the item, marks bit 0x1, notifies BR.k and requests a rebind. The views change only
     * when executeBindings runs.
     */
    public void setItem(@Nullable VoiceAvatarItem.DefaultVoiceAvatar Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.k);
        super.requestRebind();
    }
}
