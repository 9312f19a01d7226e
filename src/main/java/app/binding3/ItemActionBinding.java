/*
 * Binds one book result card. mapBindings fills six slots without an id map; the card, icon and
 * title go to the base class, and three further text views are kept here. setItemModel marks bit
 * 0x1 and requests a rebind, and executeBindings then reads the model's title, author, recommended
 * words and cover, resolves each text against the root's context and writes it to the views. Taps
 * on the card reach onItemClick through an index-based listener, which forwards to the current
 * model's performClick.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;

import rj.AISearchResultItem;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

public class ItemActionBinding extends ItemActionBaseBinding implements app.binding.click.IndexedClickListener.ClickCallback {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Null means no view is located by id, so mapBindings must fill every slot from 0 to 5 from the
   * layout itself.
   */
  private static final SparseIntArray sViewsWithIds = null;

  // listeners
  private final android.view.View.OnClickListener clickListener;

  public ItemActionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private ItemActionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (AppCompatImageView) bindings[1]
        , (AppCompatTextView) bindings[2]
        , (MaterialCardView) bindings[0]
        );
    // Clears the tags left by mapping on the views already handed to the base class.
    this.icon.setTag(null);
    this.title.setTag(null);
    this.card.setTag(null);
    // Slots 3 to 5 are held only by this class and not by the base.
    this.titleText = (AppCompatTextView) bindings[3];
    this.titleText.setTag(null);
    this.subtitleText = (AppCompatTextView) bindings[4];
    this.subtitleText.setTag(null);
    this.actionText = (AppCompatTextView) bindings[5];
    this.actionText.setTag(null);
    setRootTag(root);
    // listeners
    clickListener = new app.binding.click.IndexedClickListener(this, 1);
    // Called after the listener is created, so the first pass, with bit 0x2, can attach it to the
    // card.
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
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (11 == variableId) {
      setItemModel((AISearchResultItem.BookInfo) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  public void setItemModel(AISearchResultItem.BookInfo itemModel) {
    // The model is not observed; later changes inside it reach the views only when this setter or
    // invalidateAll runs again.
    this.itemModel = itemModel;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(11);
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
    TextSpec itemModelTitle = null;
    TextSpec itemModelRecommendedWords = null;
    boolean itemModelCoverHasImage = false;
    AISearchResultItem.BookInfo itemModel = this.itemModel;
    TextSpec itemModelAuthor = null;
    ImageResData itemModelCover = null;
    java.lang.CharSequence titleTextJavaLangObjectNull = null;
    java.lang.CharSequence actionTextJavaLangObjectNull = null;
    // Stays 0, which equals View.VISIBLE, unless the cover has an image. For example, a cover with
    // no image leaves the title view shown.
    int titleVisibility = 0;
    java.lang.CharSequence subtitleTextJavaLangObjectNull = null;

    // 0x3 covers both a new model (0x1) and a full invalidate (0x2); in either case all texts and
    // the image are recomputed.
    if ((dirtyFlags & 0x3L) != 0) {
        // With a null model every value below stays null or false, so the text views get null text
        // and the title stays visible.
        if (itemModel != null) {
          // read itemModel.title
          itemModelTitle = itemModel.getTitle();
          // read itemModel.recommendedWords
          itemModelRecommendedWords = itemModel.getRecommendedWords();
          // read itemModel.author
          itemModelAuthor = itemModel.getAuthor();
          // read itemModel.cover
          itemModelCover = itemModel.getCover();
        }
        // Each TextSpec is turned into text using the root view's context; a missing spec leaves
        // the text null.
        if (itemModelTitle != null) {
          titleTextJavaLangObjectNull = itemModelTitle.resolve(getRoot().getContext());
        }
        if (itemModelRecommendedWords != null) {
          actionTextJavaLangObjectNull = itemModelRecommendedWords.resolve(getRoot().getContext());
        }
        if (itemModelAuthor != null) {
          subtitleTextJavaLangObjectNull = itemModelAuthor.resolve(getRoot().getContext());
        }
        if (itemModelCover != null) {
          itemModelCoverHasImage = itemModelCover.hasImage();
        }
        if ((dirtyFlags & 0x3L) != 0) {
          if (itemModelCoverHasImage) {
              dirtyFlags |= 0x4L;
          }
          else {
              dirtyFlags |= 0x8L;
          }
        }
        // the title view is hidden once the cover has an image
        if (itemModelCoverHasImage) {
          titleVisibility = View.GONE;
        }
    }
    if ((dirtyFlags & 0x3L) != 0) {
      // The title view is passed to loadImage together with the icon and the cover data, which may
      // be null.
      ViewBindings.loadImage(this.icon, itemModelCover, this.title);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleTextJavaLangObjectNull);
      this.title.setVisibility(titleVisibility);
      // titleText gets the same resolved title as title but is never hidden.
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleTextJavaLangObjectNull);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, subtitleTextJavaLangObjectNull);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.actionText, actionTextJavaLangObjectNull);
    }
    // The listener is attached only on the invalidate pass. A new model alone (0x1) does not
    // re-attach it, because the callback reads the current model at tap time.
    if ((dirtyFlags & 0x2L) != 0) {
      ViewBindings.setClickListener(this.card, this.clickListener);
    }
  }
  // callback impls
  @Override
  public final void onItemClick(int index0, View view1) {
    // localize variables for thread safety
    // itemModel
    AISearchResultItem.BookInfo itemModel = null;
    // itemModel != null
    boolean itemModelJavaLangObjectNull = false;

    // Read once into a local, so the null check and the call see the same model. With no model,
    // the tap does nothing.
    itemModel = this.itemModel;

    itemModelJavaLangObjectNull = (itemModel) != (null);
    if (itemModelJavaLangObjectNull) {
        itemModel.performClick();
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /**
   * Assigned in the constructor from slots 3, 4 and 5.
   */
  private final AppCompatTextView titleText;
  private final AppCompatTextView subtitleText;
  private final AppCompatTextView actionText;
}
