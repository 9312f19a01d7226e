/*
 * Keeps only the container FrameLayout reachable. The layout has no variables and no observed
 * fields, so the binding lifecycle methods below have nothing to track or apply.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.rn.host.R;

/**
 * Binding of the rn host's dialog_rn_container layout, created by com.solviria.rn.host.DataBinderMapperImpl
 * (written from that caller: the layout declares no variables; its one id view is the container).
 */
public class DialogRnContainerBindingImpl extends ViewDataBinding {

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.container, 1);
  }

  public final FrameLayout container;

  public DialogRnContainerBindingImpl(@Nullable DataBindingComponent bindingComponent, View root) {
    // The array has the root at slot 0 and the container at slot 1, the index sViewsWithIds gives
    // its id.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
  }

  private DialogRnContainerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // No observed fields are registered.
    super(bindingComponent, root, 0);
    this.container = (FrameLayout) bindings[1];
    setRootTag(root);
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Always false, since no variable or field can ever mark a binding as dirty.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Every variable id is rejected.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }
}
