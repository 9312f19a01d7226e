/*
 * Binds a placeholder list whose content layout includes the same skeleton item layout four times,
 * each with its own ImageLayoutBinding. It has no variables or observed fields. Its work is to
 * pass invalidation, the lifecycle owner, pending-binding checks and binding execution on to the
 * four child bindings.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

public class SkeletonListBinding extends PlainBinding {
  /**
   * Six slots in all: slot 1, the content layout, holds four includes of one layout, which fill
   * slots 2 to 5 in the order listed.
   */
  private static final IncludedLayouts includes = new IncludedLayouts(6);
  static {
    includes.setIncludes(1, 
      new String[] {"item_skeleton_search_book", "item_skeleton_search_book", "item_skeleton_search_book", "item_skeleton_search_book"},
      new int[] {2, 3, 4, 5},
      new int[] {R.layout.item_skeleton_search_book, R.layout.item_skeleton_search_book, R.layout.item_skeleton_search_book, R.layout.item_skeleton_search_book});
  }
  private static final SparseIntArray includedViewIds = null;

  // views
  private final MaterialCardView rootCard;

  private final LinearLayout contentLayout;

  private final ImageLayoutBinding skeletonFirst;

  private final ImageLayoutBinding skeletonSecond;

  private final ImageLayoutBinding skeletonThird;

  private final ImageLayoutBinding skeletonFourth;

  private long dirtyFlags = -1;
  /**
   * Maps 6 slots: the root card, the content layout and the four included bindings.
   */
  public SkeletonListBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, includes, includedViewIds));
  }

  /**
   * Each child is invalidated too, so a full rebind here also refreshes the included views.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
        dirtyFlags = 1;
      }
    skeletonFirst.invalidateAll();
    skeletonSecond.invalidateAll();
    skeletonThird.invalidateAll();
    skeletonFourth.invalidateAll();
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  /**
   * Passes the owner to each child so any LiveData bound inside them follows the same lifecycle.
   */
  @Override
  public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    skeletonFirst.setLifecycleOwner(lifecycleOwner);
    skeletonSecond.setLifecycleOwner(lifecycleOwner);
    skeletonThird.setLifecycleOwner(lifecycleOwner);
    skeletonFourth.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Returns true for every id without storing anything.
    return true;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      this.dirtyFlags = 0;
    }
    // Runs each child's pending bindings in turn; this binding has none of its own, so this is how
    // the included views get bound.
    executeBindingsOn(this.skeletonFirst);
    executeBindingsOn(this.skeletonSecond);
    executeBindingsOn(this.skeletonThird);
    executeBindingsOn(this.skeletonFourth);
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    // Checks the children in order and stops at the first one with pending work.
    if (skeletonFirst.hasPendingBindings()) {
      return true;
    }
    if (skeletonSecond.hasPendingBindings()) {
      return true;
    }
    if (skeletonThird.hasPendingBindings()) {
      return true;
    }
    if (skeletonFourth.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  private SkeletonListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        );
    this.rootCard = (MaterialCardView) bindings[0];
    this.rootCard.setTag(null);
    this.contentLayout = (LinearLayout) bindings[1];
    this.contentLayout.setTag(null);
    this.skeletonFirst = (ImageLayoutBinding) bindings[2];
    // Registers each child as contained in this binding, so the library can link it to this
    // parent.
    setContainedBinding(this.skeletonFirst);
    this.skeletonSecond = (ImageLayoutBinding) bindings[3];
    setContainedBinding(this.skeletonSecond);
    this.skeletonThird = (ImageLayoutBinding) bindings[4];
    setContainedBinding(this.skeletonThird);
    this.skeletonFourth = (ImageLayoutBinding) bindings[5];
    setContainedBinding(this.skeletonFourth);
    setRootTag(root);
    // Called after all four children are assigned, since invalidateAll calls into each of them.
    invalidateAll();
  }
}
