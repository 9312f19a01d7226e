/*
 * Fills ErrorOptionsDialogBinding from an inflated view tree and runs the data-binding lifecycle
 * for a layout with no bound variables. The public constructor has mapBindings walk the tree and
 * place each view whose id is in viewIdToIndex into a ten-slot array, with the root at slot 0. The
 * private constructor casts the slots into the parent's fields, tags the root and calls
 * invalidateAll. A binding pass then only clears dirtyFlags, because no view property is written.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;
import com.solviria.app.reader.R;

public class ErrorOptionsDialogBindingImpl extends ErrorOptionsDialogBinding {
  private static final IncludedLayouts includes = null;

  /**
   * Maps view ids to slots 1 to 9 for mapBindings. The size passed in the public constructor (10)
   * must stay one more than the highest slot, because slot 0 holds the root.
   */
  private static final SparseIntArray viewIdToIndex = new SparseIntArray();

  /**
   * Starts with every bit set, so hasPendingBindings reports true until the first executeBindings.
   * After that, 1 means invalidated and 0 means up to date.
   */
  private long dirtyFlags = -1L;

  private final LinearLayout rootLayout;

  static {
    viewIdToIndex.put(R.id.tvTitle, 1);
    viewIdToIndex.put(R.id.ivClose, 2);
    viewIdToIndex.put(R.id.rvErrorOptions, 3);
    viewIdToIndex.put(R.id.llOtherOption, 4);
    viewIdToIndex.put(R.id.tvOtherOption, 5);
    viewIdToIndex.put(R.id.ivOtherCheckIcon, 6);
    viewIdToIndex.put(R.id.etOtherInput, 7);
    viewIdToIndex.put(R.id.btnCancel, 8);
    viewIdToIndex.put(R.id.btnConfirm, 9);
  }

  public ErrorOptionsDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, includes, viewIdToIndex));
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

  /**
   * No variable is stored, so the value is dropped and every id is reported as handled.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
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
      this.dirtyFlags = 0;
    }
    // batch finished
  }
  private ErrorOptionsDialogBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slots are passed in the parent's alphabetical parameter order, not slot order. For example,
    // btnCancel comes from slot 8 and tvTitle from slot 1.
    super(bindingComponent, root, 0
        , (MaterialButton) bindings[8]
        , (MaterialButton) bindings[9]
        , (AppCompatEditText) bindings[7]
        , (AppCompatImageView) bindings[2]
        , (AppCompatImageView) bindings[6]
        , (LinearLayout) bindings[4]
        , (RecyclerView) bindings[3]
        , (TextView) bindings[5]
        , (MidThicknessTextView) bindings[1]
        );
    this.rootLayout =  (LinearLayout) bindings[0];
    // Clears the root's view tag, which mapBindings used to identify it. setRootTag then attaches
    // this binding to the root, and invalidateAll schedules the first pass.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }
}
