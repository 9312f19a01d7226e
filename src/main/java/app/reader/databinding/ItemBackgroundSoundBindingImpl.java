/*
 * Maps an inflated background sound item into six slots and passes them to
 * ItemBackgroundSoundBinding. There are no variables or expressions, so executeBindings only
 * zeroes mDirtyFlags. The constructor still calls invalidateAll, so hasPendingBindings reports
 * true until that empty first pass runs.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.widget.MidThicknessTextView;
import com.solviria.app.reader.R;

@SuppressWarnings("unchecked")
public class ItemBackgroundSoundBindingImpl extends ItemBackgroundSoundBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // These ids fill slots 1 to 5, and mapBindings puts the root in slot 0, which is why the count
    // below is 6. In the constructor, slot 4 (checked) becomes checkedIcon and slot 5 (name)
    // becomes nameText.
    sViewsWithIds.put(R.id.selectionRing, 1);
    sViewsWithIds.put(R.id.iconBackground, 2);
    sViewsWithIds.put(R.id.icon, 3);
    sViewsWithIds.put(R.id.checked, 4);
    sViewsWithIds.put(R.id.name, 5);
  }

  /**
   * Starts with every bit set. After construction only 0x1 or 0 ever appears.
   */
  private long mDirtyFlags = -1;

  public ItemBackgroundSoundBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 6, sIncludes, sViewsWithIds));
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }

  private ItemBackgroundSoundBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the base constructor's order, not slot order. For example, the root at slot
    // 0 comes first, and the selection ring at slot 1 comes last.
    super(bindingComponent, root, 0
        , (LinearLayout) bindings[0]
        , (AppCompatImageView) bindings[4]
        , (AppCompatImageView) bindings[3]
        , (FrameLayout) bindings[2]
        , (MidThicknessTextView) bindings[5]
        , (View) bindings[1]
    );
    // Clears the root's tag once it is mapped. setRootTag then records this binding on the root
    // view.
    this.rootLayout.setTag(null);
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
    // Stores nothing and returns true for any id, because the layout declares no variables.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

}
