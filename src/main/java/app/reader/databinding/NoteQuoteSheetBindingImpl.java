/*
 * Fills a BlurDragDialogBinding from a note and quote sheet layout. Its thirteen slots hold a
 * frame root, a blur view, a drag-to-dismiss gesture root, a content column, a panel card with an
 * update time and an edit icon, scrollable note and quote texts, and two close icons. No data is
 * bound, so the dirty flag only records whether the empty pass after invalidateAll has run, and
 * setVariable accepts any id without storing it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.reader.R;

import eightbitlab.com.blurview.BlurView;

@SuppressWarnings("unchecked")
public class NoteQuoteSheetBindingImpl extends BlurDragDialogBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // mapBindings fills slot 0, the root FrameLayout, without an id entry. The other twelve views
    // take slots 1 to 12, which is why the count is 13.
    sViewsWithIds.put(R.id.blurView, 1);
    sViewsWithIds.put(R.id.gestureRootView, 2);
    sViewsWithIds.put(R.id.contentLayoutWithoutBlurView, 3);
    sViewsWithIds.put(R.id.slideCloseIv, 4);
    sViewsWithIds.put(R.id.panelCardView, 5);
    sViewsWithIds.put(R.id.updateTimeTv, 6);
    sViewsWithIds.put(R.id.editIv, 7);
    sViewsWithIds.put(R.id.noteScroll, 8);
    sViewsWithIds.put(R.id.noteTv, 9);
    sViewsWithIds.put(R.id.quoteScroll, 10);
    sViewsWithIds.put(R.id.quoteTv, 11);
    sViewsWithIds.put(R.id.closeIv, 12);
  }

  /**
   * Starts with every bit set. invalidateAll narrows it to 0x1, and executeBindings resets it to
   * 0.
   */
  private long mDirtyFlags = -1;

  public NoteQuoteSheetBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 13, sIncludes, sViewsWithIds));
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }

  private NoteQuoteSheetBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments must match BlurDragDialogBinding's constructor order, not slot order. The blur
    // view from slot 1 comes first, the close icon from slot 12 second, and the root from slot 0
    // is eleventh.
    super(bindingComponent, root, 0
        , (BlurView) bindings[1]
        , (AppCompatImageView) bindings[12]
        , (LinearLayout) bindings[3]
        , (AppCompatImageView) bindings[7]
        , (DragToDismissLayout) bindings[2]
        , (ScrollView) bindings[8]
        , (AppCompatTextView) bindings[9]
        , (MaterialCardView) bindings[5]
        , (ScrollView) bindings[10]
        , (AppCompatTextView) bindings[11]
        , (FrameLayout) bindings[0]
        , (AppCompatImageView) bindings[4]
        , (AppCompatTextView) bindings[6]
    );
    // frameContainer is the base class field that receives slot 0. Clearing its tag and calling
    // setRootTag ties the root view to this binding.
    this.frameContainer.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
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
    // Returns true for any id and stores nothing, because the layout has no variables.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

}
