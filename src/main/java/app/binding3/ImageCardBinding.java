/*
 * Binds one banner card: a shaped image loaded from the item state, plus a separate icon view,
 * each with its own click listener. The item, set under variable id 34, marks the card dirty.
 * executeBindings reloads the image whenever the item or a full invalidate is pending. Listeners
 * are attached only on invalidate and forward taps to whichever item is current at click time.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.imageview.ShapeableImageView;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import app.ui.state.HomeBannerItemUiState;

public class ImageCardBinding extends BannerItemBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final AppCompatImageView iconView;
    @NonNull
    private final RelativeLayout rootLayout;
    @NonNull
    private final View.OnClickListener firstClickListener;
    @NonNull
    private final View.OnClickListener secondClickListener;

    public ImageCardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots, none from an id map: slot 0 is the root, 1 the banner image and 2 the icon.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ImageCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ShapeableImageView) bindings[1]
            );
        this.bannerImage.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.iconView = (AppCompatImageView) bindings[2];
        this.iconView.setTag(null);
        setRootTag(root);
        // listeners
        firstClickListener = new IndexedClickListener(this, 1);
        secondClickListener = new IndexedClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 is full invalidate and bit 0x1 a new item.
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
        if (34 == variableId) {
            setItem((HomeBannerItemUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable HomeBannerItemUiState Item) {
        this.item = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(34);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        HomeBannerItemUiState item = this.item;
        // Non-zero for either bit; the image data is fetched only then, and it stays null when the
        // item is null.
        long itemDirtyFlags = dirtyFlags & 0x3L;
        ImageResData itemGetImageResData = itemDirtyFlags != 0 && item != null ? item.getImageResData() : null;
        if ((dirtyFlags & 0x2L) != 0) {
            // Attached once per invalidate because the listeners never change; item changes alone
            // (flags 0x1) skip this.
            ViewBindings.setClickListener(this.bannerImage, this.firstClickListener);
            ViewBindings.setClickListener(this.iconView, this.secondClickListener);
        }
        if (itemDirtyFlags != 0) {
            // With a null item this passes null image data; the third argument is always null
            // here.
            ViewBindings.loadImage(this.bannerImage, itemGetImageResData, null);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        if (sourceId == 1) {
            // Source 1 is the banner image; the item is read at click time, and a null item
            // ignores the tap.
            HomeBannerItemUiState item = this.item;
            if (item != null) {
                item.onBannerClick();
            }
        }
        else if (sourceId == 2) {
            // Source 2 is the icon view, which sends the close action.
            HomeBannerItemUiState item = this.item;
            if (item != null) {
                item.onCloseClick();
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
