/*
 * Maps an inflated voice selection dialog into twenty slots and hands them to
 * VoiceSelectionDialogBinding. No data is bound, so executeBindings only zeroes mDirtyFlags, and
 * setVariable accepts any id without storing it. The constructor ends with invalidateAll, so
 * hasPendingBindings stays true until that empty pass runs.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.reader.R;

@SuppressWarnings("unchecked")
public class VoiceSelectionDialogBindingImpl extends VoiceSelectionDialogBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Nineteen ids fill slots 1 to 19, and mapBindings puts the drag root in slot 0 itself.
    sViewsWithIds.put(R.id.layoutPopupRoot, 1);
    sViewsWithIds.put(R.id.blankView, 2);
    sViewsWithIds.put(R.id.layoutContentRoot, 3);
    sViewsWithIds.put(R.id.viewDragHandle, 4);
    sViewsWithIds.put(R.id.tvTitle, 5);
    sViewsWithIds.put(R.id.tabScrollView, 6);
    sViewsWithIds.put(R.id.tabVoiceSquare, 7);
    sViewsWithIds.put(R.id.tabRecent, 8);
    sViewsWithIds.put(R.id.tabFavorite, 9);
    sViewsWithIds.put(R.id.tabClone, 10);
    sViewsWithIds.put(R.id.filterScrollView, 11);
    sViewsWithIds.put(R.id.btnLanguage, 12);
    sViewsWithIds.put(R.id.moreFilters, 13);
    sViewsWithIds.put(R.id.tvGenderFilter, 14);
    sViewsWithIds.put(R.id.tvTextureFilter, 15);
    sViewsWithIds.put(R.id.tvSceneFilter, 16);
    sViewsWithIds.put(R.id.rvVoices, 17);
    sViewsWithIds.put(R.id.layoutConfirmVoiceContainer, 18);
    sViewsWithIds.put(R.id.btnConfirmVoice, 19);
  }

  /**
   * Starts with every bit set. invalidateAll narrows it to 0x1, and executeBindings resets it to
   * 0.
   */
  private long mDirtyFlags = -1;

  public VoiceSelectionDialogBindingImpl(DataBindingComponent bindingComponent, View view) {
    // 20 is one more than the highest slot, 19, so the array has room for btnConfirmVoice.
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 20, sIncludes, sViewsWithIds));
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }

  private VoiceSelectionDialogBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Argument order follows the base constructor, not slot order; for example btnConfirmVoice is
    // slot 19 and btnLanguage slot 12.
    super(bindingComponent, root, 0
        , (View) bindings[2]
        , (MaterialButton) bindings[19]
        , (AppCompatTextView) bindings[12]
        , (HorizontalScrollView) bindings[11]
        , (DragToDismissLayout) bindings[0]
        , (FrameLayout) bindings[18]
        , (ConstraintLayout) bindings[3]
        , (ConstraintLayout) bindings[1]
        , (LinearLayout) bindings[13]
        , (RecyclerView) bindings[17]
        , (AppCompatTextView) bindings[10]
        , (AppCompatTextView) bindings[9]
        , (AppCompatTextView) bindings[8]
        , (HorizontalScrollView) bindings[6]
        , (AppCompatTextView) bindings[7]
        , (AppCompatTextView) bindings[14]
        , (AppCompatTextView) bindings[16]
        , (AppCompatTextView) bindings[15]
        , (AppCompatTextView) bindings[5]
        , (FrameLayout) bindings[4]
    );
    // dragRoot holds slot 0, the root. Its tag is cleared, and setRootTag links the root view back
    // to this binding.
    this.dragRoot.setTag(null);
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
    // Reports success for any id but keeps nothing, because the layout declares no variables.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

}
