/*
 * Fills AbstractAnnotationDialogBinding from an inflated search view tree and runs an empty
 * binding cycle. The public constructor has mapBindings place the root at slot 0 and the 13 views
 * whose ids are in viewIdToIndex at slots 1 to 13 of a 14-slot array. The private constructor
 * passes slots 1 to 13 to the parent, keeps slot 0 in its own rootLayout field, tags the root and
 * calls invalidateAll. No variables or observable fields are bound, so executeBindings only clears
 * dirtyFlags.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.reader.R;

public class SearchBooksBindingImpl extends AbstractAnnotationDialogBinding {
  private static final IncludedLayouts includes = null;

  /**
   * Maps searchGestureRootView to slot 1 through searchHistoryRecyclerView at slot 13. An id
   * absent from the inflated tree leaves its slot null.
   */
  private static final SparseIntArray viewIdToIndex = new SparseIntArray();

  /**
   * The value -1 keeps hasPendingBindings true until the first executeBindings resets it to 0.
   */
  private long dirtyFlags = -1L;

  /**
   * Holds slot 0, the root view, which the parent constructor does not take.
   */
  private final LinearLayout rootLayout;

  static {
    viewIdToIndex.put(R.id.searchGestureRootView, 1);
    viewIdToIndex.put(R.id.searchCancelSlide, 2);
    viewIdToIndex.put(R.id.slideCloseIv, 3);
    viewIdToIndex.put(R.id.searchBooksCardView, 4);
    viewIdToIndex.put(R.id.searchBooksEt, 5);
    viewIdToIndex.put(R.id.searchBookClean, 6);
    viewIdToIndex.put(R.id.search_cancel, 7);
    viewIdToIndex.put(R.id.searchRecyclerView, 8);
    viewIdToIndex.put(R.id.noSearchResultTv, 9);
    viewIdToIndex.put(R.id.searchHistoryBar, 10);
    viewIdToIndex.put(R.id.searchHistoryTitle, 11);
    viewIdToIndex.put(R.id.searchHistoryClean, 12);
    viewIdToIndex.put(R.id.searchHistoryRecyclerView, 13);
  }

  public SearchBooksBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 14 is the slot count: 13 mapped ids plus the root.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 14, includes, viewIdToIndex));
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Ignores both arguments; no variable is stored for any id.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      default: return false;
    }
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // The only work in a pass is clearing the flags, under the same lock used by invalidateAll
      // and hasPendingBindings.
      this.dirtyFlags = 0;
    }
    // batch finished
  }
  private SearchBooksBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Casts follow the parent constructor's parameter order, not slot order. The first argument is
    // slot 9, the AppCompatTextView mapped from noSearchResultTv, and the last is slot 3, a
    // ShapeableImageView. Each cast must match the view class in the layout, or construction
    // throws ClassCastException.
    super(bindingComponent, root, 0
        , (AppCompatTextView) bindings[9]
        , (AppCompatImageView) bindings[6]
        , (MaterialCardView) bindings[4]
        , (ActionEditText) bindings[5]
        , (TextView) bindings[7]
        , (FrameLayout) bindings[2]
        , (DragToDismissLayout) bindings[1]
        , (ConstraintLayout) bindings[10]
        , (AppCompatImageView) bindings[12]
        , (RecyclerView) bindings[13]
        , (AppCompatTextView) bindings[11]
        , (RecyclerView) bindings[8]
        , (ShapeableImageView) bindings[3]
        );
    this.rootLayout =  (LinearLayout) bindings[0];
    // Clears the tag mapBindings read from the root. setRootTag then links this binding to root,
    // so DataBindingUtil can find it from the view.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }
}
