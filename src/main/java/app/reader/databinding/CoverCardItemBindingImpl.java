/*
 * Binds one ShareBookUiState to a cover card. setItem and invalidateAll set bits in mDirtyFlags
 * and request a rebind. executeBindings later takes a snapshot of those bits and clears them, then
 * reads the item's cover and title, resolves the title against the root context and pushes both
 * into the views. The constructor maps the inflated tree into four slots, passes the card and
 * cover image to the base class, and keeps the root and title view here. It ends with
 * invalidateAll so the first pass always runs.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;

import adapters.TextBindingAdapter;
import app.image.source.TextSpec;
import app.share.ui.ShareBookUiState;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

@SuppressWarnings("unchecked")
public class CoverCardItemBindingImpl extends CoverCardItemBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Only the card is looked up by id, at slot 3. mapBindings fills slot 0 (root), slot 1 (cover
    // image) and slot 2 (title) itself.
    sViewsWithIds.put(R.id.coverContainerCardView, 3);
  }

  private final ConstraintLayout rootView;

  private final AppCompatTextView titleView;

  /**
   * Bit 0x1 marks a changed item and bit 0x2 marks a full invalidate. Starting at -1 sets every
   * bit, so hasPendingBindings is true even before the constructor's invalidateAll narrows it.
   */
  private long mDirtyFlags = -1;

  public CoverCardItemBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 4, sIncludes, sViewsWithIds));
  }

  @Override
  protected void executeBindings() {
    // The flags are copied and zeroed under the lock, so a setItem that lands during this pass
    // leaves its bit for the next pass instead of losing it.
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    ShareBookUiState item = this.item;
    ImageResData coverImageData = null;
    TextSpec titleSpec = null;
    CharSequence titleText = null;

    // Mask 0x3 covers both bits, so either setItem or invalidateAll triggers the reads. Example:
    // construction leaves 0x2, setItem ORs in 0x1 to give 0x3, and one pass resets it to 0 and
    // updates both views.
    if ((dirtyFlags & 0x3L) != 0) {



      // With a null item, coverImageData and titleText stay null, and null is still passed to both
      // setters below.
      if (item != null) {
        // read item.cover
        coverImageData = item.getCover();
        // read item.title
        titleSpec = item.getTitle();
      }


      // A TextSpec needs a Context to become text, so the root view's context is used here.
      if (titleSpec != null) {
        // resolve item.title against the root view's context
        titleText = titleSpec.resolve(getRoot().getContext());
      }
    }
    // batch finished
    if ((dirtyFlags & 0x3L) != 0) {
      ViewBindings.loadImage(this.coverImage, coverImageData, null);
      TextBindingAdapter.setText(this.titleView, titleText);
    }
  }

  private CoverCardItemBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (MaterialCardView) bindings[3]
        , (AppCompatImageView) bindings[1]
    );
    this.coverImage.setTag(null);
    this.rootView = (ConstraintLayout) bindings[0];
    this.rootView.setTag(null);
    this.titleView = (AppCompatTextView) bindings[2];
    this.titleView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // This assigns rather than ORs, so a pending 0x1 is dropped. The rebind still happens
      // because 0x2 alone satisfies the 0x3 mask.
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
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
      // Only BR.item is accepted. Any other id returns false to tell the caller this layout has no
      // such variable, and a value of the wrong type fails at the cast.
      if (BR.item == variableId) {
        setItem((ShareBookUiState) variable);
      }
      else {
        variableSet = false;
      }
    return variableSet;
  }

  public void setItem(@Nullable ShareBookUiState Item) {
    this.item = Item;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.item);
    // Observers of this binding are told first, and then a pass that ends in executeBindings is
    // scheduled.
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The local field count is 0, so nothing inside ShareBookUiState is observed. Only a new
    // setItem call refreshes the views.
    return false;
  }
}
