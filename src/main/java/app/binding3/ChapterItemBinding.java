/*
 * Binds one book row to a BookInfo, showing the title, the author line (in both the subtitle and
 * the status view), the cover image, a footer text, and a click on the whole row. setItem stores
 * the item, sets dirty bit 0x1 and schedules a rebind. executeBindings later takes and clears the
 * bits under the lock, resolves each TextSpec against the root view's Context and writes the
 * results into the views. Bit 0x2 comes only from invalidateAll and alone wires the row click,
 * which IndexedClickListener routes back to onItemClick.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import reader.book.BookInfo;
import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

public class ChapterItemBinding extends ChapterItemBindingBase implements IndexedClickListener.ClickCallback {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdMap;

    static {
        includedLayouts = null;
        viewIdMap = null;
    }

    private final View.OnClickListener clickCallback;

    private final AppCompatTextView footerView;

    public ChapterItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 6 sizes the array mapBindings fills; the private constructor reads slots 0 through
        // 5, so the count must cover the highest slot it casts.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, includedLayouts,
                viewIdMap));
    }

    private ChapterItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0 means no observables are tracked, which is why onFieldChange always
        // returns false. The slots go in as 5 title, 4 subtitle, 1 icon, 2 status and 0 container;
        // slot 3 is kept here as footerView.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[5]
                , (AppCompatTextView) bindings[4]
                , (AppCompatImageView) bindings[1]
                , (AppCompatTextView) bindings[2]
                , (LinearLayout) bindings[0]
                );
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        this.iconView.setTag(null);
        this.statusView.setTag(null);
        this.container.setTag(null);
        this.footerView = (AppCompatTextView) bindings[3];
        this.footerView.setTag(null);
        // Tags the root so it can be mapped back to this binding.
        setRootTag(root);
        // The 1 is the index handed back to onItemClick, which ignores it.
        clickCallback = new IndexedClickListener(this, 1);
        // Must run last: the first bind it schedules reads footerView and clickCallback, so both
        // have to be assigned before it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, replacing any pending bits with 0x2. That bit lies inside
            // mask 0x3, so texts and image bind, and it is also the only bit that attaches the
            // click listener.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 11 is accepted; any other id leaves state unchanged and returns false.
        if (11 == variableId) {
            setItem((BookInfo) variable);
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
    public final void onItemClick(int index, View view) {
        // localize variables for thread safety
        boolean javaLangObjectNull = false;
        // Reads the field once so the null check and the call see the same item; with no item a
        // click does nothing.
        BookInfo item = this.item;

        javaLangObjectNull = (item) != (null);
        if (javaLangObjectNull) {
            item.performItemClick();
        }
    }

    public void setItem(BookInfo Item) {
        this.item = Item;
        synchronized (this) {
            // Bit 0x1 rebinds texts and image but not the click listener, which stays attached
            // from the first bind.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Snapshot and clear under the lock, so a setItem during this pass sets fresh bits for
            // the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BookInfo item = this.item;
        // For example, after setItem alone the flags are 0x1 and itemDirty is 0x1; after
        // invalidateAll they are 0x2 and itemDirty is 0x2, so both cases rebind the content.
        long itemDirty = dirtyFlags & 0x3L;
        // 0 equals View.VISIBLE, so the status view shows unless the cover has an image.
        int statusVisibility = 0;
        CharSequence titleText = null;
        ImageResData itemCover;
        CharSequence subtitleText;
        CharSequence footerText;
        if (itemDirty != 0) {
            TextSpec itemSubtitle;
            TextSpec itemFooter;
            TextSpec itemTitle;
            // A null item makes every value null, so all texts are cleared and loadImage receives
            // a null cover.
            if (item != null) {
                itemSubtitle = item.getAuthor();
                itemFooter = item.getMatchText();
                itemTitle = item.getTitle();
                itemCover = item.getCover();
            } else {
                itemCover = null;
                itemSubtitle = null;
                itemFooter = null;
                itemTitle = null;
            }
            if (itemSubtitle != null) {
                subtitleText = itemSubtitle.resolve(getRoot().getContext());
            } else {
                subtitleText = null;
            }
            footerText = itemFooter != null ? itemFooter.resolve(getRoot().getContext()) : null;
            if (itemTitle != null) {
                titleText = itemTitle.resolve(getRoot().getContext());
            }
            boolean itemCoverHasImage;
            if (itemCover != null) {
                itemCoverHasImage = itemCover.hasImage();
            } else {
                itemCoverHasImage = false;
            }
            if (itemDirty != 0) {
                dirtyFlags |= !itemCoverHasImage ? 0x8L : 0x4L;
            }
            // the text placeholder is hidden once the cover has an image
            if (itemCoverHasImage) {
                statusVisibility = View.GONE;
            }
        } else {
            itemCover = null;
            subtitleText = null;
            footerText = null;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, titleText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, subtitleText);
            // loadImage receives the cover together with statusView rather than the image view
            // alone.
            ViewBindings.loadImage(this.iconView, itemCover, this.statusView);
            // The status view gets the same resolved author text as the subtitle.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusView, subtitleText);
            this.statusView.setVisibility(statusVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.footerView, footerText);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.container, this.clickCallback);
        }
    }

    /**
     * All bits start set, so hasPendingBindings is true until the constructor's invalidateAll
     * narrows them to 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
