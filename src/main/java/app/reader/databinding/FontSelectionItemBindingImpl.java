/*
 * Fills FontSelectionItemBinding from the inflated item_font_selection tree and runs an empty
 * binding cycle, since no variables or observable fields are bound. mapBindings places each view
 * whose id appears in viewIdToIndex into a nine-slot array, with slot 0 as the root. The private
 * constructor casts the slots into the parent's fields, tags the root and calls invalidateAll.
 * After that, executeBindings only resets dirtyFlags.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.reader.R;

public class FontSelectionItemBindingImpl extends FontSelectionItemBinding {
  private static final IncludedLayouts includes = null;

  /**
   * Maps eight ids to slots 1 to 8. The count 9 passed to mapBindings covers them plus the root at
   * slot 0.
   */
  private static final SparseIntArray viewIdToIndex = new SparseIntArray();

  /**
   * The value -1 marks every bit dirty, so a binding stays pending until the first executeBindings
   * clears it.
   */
  private long dirtyFlags = -1L;

  static {
    viewIdToIndex.put(R.id.iv_font_name, 1);
    viewIdToIndex.put(R.id.tv_font_name, 2);
    viewIdToIndex.put(R.id.ll_download_btn, 3);
    viewIdToIndex.put(R.id.tv_file_size, 4);
    viewIdToIndex.put(R.id.iv_download_arrow, 5);
    viewIdToIndex.put(R.id.tv_downloading, 6);
    viewIdToIndex.put(R.id.iv_more, 7);
    viewIdToIndex.put(R.id.iv_checked, 8);
  }

  public FontSelectionItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, includes, viewIdToIndex));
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
    // Writes of a long are not guaranteed atomic in Java. Reads therefore take the same instance
    // lock as invalidateAll and executeBindings.
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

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
  private FontSelectionItemBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The root in slot 0 is one of the parent's own fields, rootLayout, so it is passed to super
    // here. ErrorOptionsDialogBindingImpl instead keeps its root in a private field.
    super(bindingComponent, root, 0
        , (AppCompatImageView) bindings[8]
        , (AppCompatImageView) bindings[5]
        , (AppCompatImageView) bindings[1]
        , (AppCompatImageView) bindings[7]
        , (LinearLayout) bindings[3]
        , (LinearLayout) bindings[0]
        , (AppCompatTextView) bindings[6]
        , (AppCompatTextView) bindings[4]
        , (AppCompatTextView) bindings[2]
        );
    // This runs after super has stored rootLayout, which is why the inherited field can be used
    // here.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }
}
