package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

import app.ui.state.HomeCategoryUiState;
import io.supercharge.shimmerlayout.ShimmerLayout;

/**
 * Binds the book-cover layout: the constructor maps the root and four id'd views into a slot
 * array, passes slots 1–4 to the base class and keeps slot 0 as the root frame. The cover model is
 * only stored, and executeBindings writes nothing to the views and just clears the dirty flags, so
 * hasPendingBindings turns false after the first binding pass.
 */
public class BookCoverBinding extends BookCoverBaseBinding {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Each id maps to its slot in the array that mapBindings fills. Slot 0 is the root, so
    // mapBindings is asked for 5 slots: the root plus these four.
    sViewsWithIds.put(R.id.coverContainerCardView, 1);
    sViewsWithIds.put(R.id.coverIv, 2);
    sViewsWithIds.put(R.id.coverLoadingView, 3);
    sViewsWithIds.put(R.id.classicalNameTv, 4);
  }

  // views
  private final FrameLayout rootFrame;

  public BookCoverBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private BookCoverBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (AppCompatTextView) bindings[4]
        , (MaterialCardView) bindings[1]
        , (AppCompatImageView) bindings[2]
        , (ShimmerLayout) bindings[3]
        );
    this.rootFrame = (FrameLayout) bindings[0];
    // Clears the tag left on the root frame by mapping, after its slot has been read.
    this.rootFrame.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Replaces the initial all-ones value with a single bit, so hasPendingBindings reports
        // true until executeBindings runs.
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
    // Only this one variable id is handled; any other id returns false, so the caller knows it was
    // not applied.
    if (18 == variableId) {
      setCoverModel((HomeCategoryUiState) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  public void setCoverModel(HomeCategoryUiState coverModel) {
    // Stores the model without touching mDirtyFlags or requesting a rebind, so this call does not
    // refresh any view.
    this.coverModel = coverModel;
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
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
