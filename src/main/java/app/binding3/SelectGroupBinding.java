/*
 * Binds a group-selection dialog layout onto the VipDialogBinding base: mapBindings fills fourteen
 * slots, the DragToDismissLayout root at 0 and thirteen views at 1 to 13 by id, and all fourteen
 * are passed to the base constructor. The binding has no variables; setVariable accepts any id and
 * executeBindings only clears the dirty flags, so the views are set up by whoever holds the
 * binding.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.textview.DrawableCenterTextView;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;

public class SelectGroupBinding extends VipDialogBinding {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot numbers here must match the indexes cast in the constructor below; for example,
    // R.id.cv_add_new_group sits at 9 and is passed first, as a MaterialCardView.
    sViewsWithIds.put(R.id.rlyt_top, 1);
    sViewsWithIds.put(R.id.flyt_cancel, 2);
    sViewsWithIds.put(R.id.tv_title, 3);
    sViewsWithIds.put(R.id.rv_group_list, 4);
    sViewsWithIds.put(R.id.llSelectGroupRemoveRoot, 5);
    sViewsWithIds.put(R.id.ivSelectGroupIcon, 6);
    sViewsWithIds.put(R.id.tvSelectGroupName, 7);
    sViewsWithIds.put(R.id.ivGroupCheckIcon, 8);
    sViewsWithIds.put(R.id.cv_add_new_group, 9);
    sViewsWithIds.put(R.id.searchBooksEt, 10);
    sViewsWithIds.put(R.id.cv_confirm_group, 11);
    sViewsWithIds.put(R.id.tv_confirm_group, 12);
    sViewsWithIds.put(R.id.ll_empty, 13);
  }

  public SelectGroupBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
  }
  private SelectGroupBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Argument order follows the base constructor, not slot order: slot 9 comes first and slot 0
    // fourth. Several parameters share a type, so a swap would compile but bind the wrong view.
    super(bindingComponent, root, 0
        , (MaterialCardView) bindings[9]
        , (MaterialCardView) bindings[11]
        , (FrameLayout) bindings[2]
        , (DragToDismissLayout) bindings[0]
        , (AppCompatImageView) bindings[8]
        , (AppCompatImageView) bindings[6]
        , (LinearLayout) bindings[13]
        , (LinearLayout) bindings[5]
        , (LinearLayout) bindings[1]
        , (RecyclerView) bindings[4]
        , (DrawableCenterTextView) bindings[10]
        , (AppCompatTextView) bindings[12]
        , (AppCompatTextView) bindings[7]
        , (MidThicknessTextView) bindings[3]
        );
    // dragLayout is the base field holding slot 0; its mapping tag is cleared here.
    this.dragLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // One bit is enough, because the only work is marking a pass as pending.
        mDirtyFlags = 0x1L;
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
    // Returns true for any id without storing anything.
    return true;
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
