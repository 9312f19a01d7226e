/*
 * Binds a CustomVoiceAvatar to an item layout made of a root ConstraintLayout, the avatar
 * ShapeableImageView and a FrameLayout named checkFrame. setItem stores the item, sets dirty bit
 * 0x1 and requests a rebind. executeBindings then applies the item's image, selected state and a
 * selection-dependent stroke color to the avatar. Two PositionClickListener instances, ids 1 and
 * 2, are installed on the avatar and checkFrame on a full invalidate (bit 0x2). onItemClick
 * dispatches on that id to the item's invokeItemClick or invokeDeleteClick. Unlike
 * LanguageItemBinding, it sets no content description.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.imageview.ShapeableImageView;

import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;
import bririvo.VoiceAvatarItem;

/**
 * Implements ClickCallback so both click listeners can route back here, each tagged with its id.
 */
public class SelectableAvatarItemBinding extends BaseAvatarItemBinding implements listener.PositionClickListener.ClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // With a null include table and a null id map, the private constructor reads the root, the
        // avatar and checkFrame from slots 0, 1 and 2.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    private final FrameLayout checkFrame;
    // listeners
    private final View.OnClickListener primaryClickListener;
    /**
     * Id 2 routes to invokeDeleteClick, while the primary listener, id 1, routes to
     * invokeItemClick.
     */
    private final View.OnClickListener secondaryClickListener;

    /**
     * Starts at -1, but the constructor's invalidateAll replaces it with 0x2.
     */
    private long mDirtyFlags = -1;

    public SelectableAvatarItemBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private SelectableAvatarItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Only the avatar goes to the base; the root and checkFrame are kept private to this
        // class.
        super(bindingComponent, root, 0
            , (ShapeableImageView) bindings[1]
        );
        this.avatarImage.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.checkFrame = (FrameLayout) bindings[2];
        this.checkFrame.setTag(null);
        setRootTag(root);
        // listeners
        this.primaryClickListener = new listener.PositionClickListener(this, 1);
        this.secondaryClickListener = new listener.PositionClickListener(this, 2);
        // Runs after both listeners exist, so the first pass, driven by 0x2, installs non-null
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces the flags with 0x2, which re-reads the item (mask 0x3) and reinstalls both
            // listeners (mask 0x2).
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
        // Only BR.c is accepted; other ids return false and leave mItem unchanged.
        if (BR.c == variableId) {
            setItem((VoiceAvatarItem.CustomVoiceAvatar) variable);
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
            // Snapshot and clear under the lock, so the 0x1 from a concurrent setItem survives for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        VoiceAvatarItem.CustomVoiceAvatar item = mItem;
        long itemDirtyFlags = dirtyFlags & 0x3L;
        // False by default, so a null item shows as unselected with the plain stroke color.
        boolean itemIsSelected = false;
        ImageResData itemImageResData;
        int itemStrokeColor;

        if (itemDirtyFlags != 0) {
                if (item != null) {
                    itemImageResData = item.getImageResData();
                    itemIsSelected = item.getSelected();
                }
                else {
                    // A null item also leaves the image data null.
                    itemImageResData = null;
                }
                // records which stroke color branch was taken
                if (itemDirtyFlags != 0) {
                    // 0x8 or 0x4 records the chosen stroke branch, on the local flags only.
                    if(itemIsSelected) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }
                // Example: getSelected() true picks stroke_select_color, otherwise stroke_color.
                // The resource is resolved to an int through the avatar view.
                itemStrokeColor = getColorFromResource(this.avatarImage, itemIsSelected ? R.color.save_clone_voice__voice_avatar_item_stroke_select_color : R.color.save_clone_voice__voice_avatar_item_stroke_color);
        }
        else {
            // This branch is reached only when neither the item bit nor the invalidate bit is set.
            // The view block below is then skipped too, so 0 is never applied.
            itemStrokeColor = 0;
            itemImageResData = null;
        }
        if ((dirtyFlags & 0x3L) != 0) {
                this.avatarImage.setSelected(itemIsSelected);
                // ShapeableImageView.setStrokeColor takes a ColorStateList, hence the conversion
                // of the resolved int.
                this.avatarImage.setStrokeColor(androidx.databinding.adapters.Converters.convertColorToColorStateList(itemStrokeColor));
                ViewBindings.loadImage(this.avatarImage, itemImageResData, null);
        }
        // setItem alone does not reinstall the listeners; they read mItem when clicked, so they
        // need no update.
        if ((dirtyFlags & 0x2L) != 0) {
                ViewBindings.setClickListener(this.avatarImage, primaryClickListener);
                ViewBindings.setClickListener(this.checkFrame, secondaryClickListener);
        }
    }
    // callback impls
    @Override
    public final void onItemClick(int callbackId, android.view.View callbackArg_0) {
        // Ids other than 1 and 2 fall through the switch and do nothing.
        switch(callbackId) {
            case 1: {
                // localize variables for thread safety
                VoiceAvatarItem.CustomVoiceAvatar item = mItem;
                // mItem is read at click time; with no item set, the click is dropped.
                if (item != null) {
                    item.invokeItemClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                VoiceAvatarItem.CustomVoiceAvatar item = mItem;
                if (item != null) {
                    item.invokeDeleteClick();
                }
                break;
            }
        }
    }
    /**
     * Stores the item, marks 0x1, notifies BR.c and requests a rebind. Views are updated later by
     * executeBindings, not by this setter.
     */
    public void setItem(@Nullable VoiceAvatarItem.CustomVoiceAvatar Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.c);
        super.requestRebind();
    }
}
