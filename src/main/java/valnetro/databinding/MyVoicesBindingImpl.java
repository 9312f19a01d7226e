/*
 * Generated binding implementation for the voice list page, whose layout has no binding
 * expressions. The constructor maps seven view slots, hands six id-carrying views to the base
 * class, keeps the root frame and invalidates to request a first bind. setViewModel only stores
 * the view model, and executeBindings only clears the dirty flags. The binding therefore exposes
 * views but updates none of them.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;

public class MyVoicesBindingImpl extends MyVoicesBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Ids map to slots 1 to 6; slot 0 is the root.
    sViewsWithIds.put(R.id.emptyLayout, 1);
    sViewsWithIds.put(R.id.cloneVoiceBtn, 2);
    sViewsWithIds.put(R.id.contentLayout, 3);
    sViewsWithIds.put(R.id.myVoicesRecyclerView, 4);
    sViewsWithIds.put(R.id.addVoicesCardView, 5);
    sViewsWithIds.put(R.id.addVoicesLayout, 6);
  }
  // views
  @NonNull
  private final FrameLayout rootLayout;

  public MyVoicesBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Seven slots: the root plus the six ids mapped above.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private MyVoicesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (com.google.android.material.card.MaterialCardView) bindings[5]
        , (android.widget.FrameLayout) bindings[6]
        , (com.google.android.material.button.MaterialButton) bindings[2]
        , (android.widget.FrameLayout) bindings[3]
        , (android.widget.LinearLayout) bindings[1]
        , (androidx.recyclerview.widget.RecyclerView) bindings[4]
        );
    this.rootLayout = (android.widget.FrameLayout) bindings[0];
    // Clears the root's binding tag left from mapBindings.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Marks a full rebind. executeBindings applies nothing, so this only makes
        // hasPendingBindings true until the next bind.
        dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only BR.viewModel is accepted; any other id returns false.
    if (BR.viewModel == variableId) {
      setViewModel((com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesViewModel ViewModel) {
    // Sets no dirty bit and requests no rebind, so a new view model changes no view.
    this.viewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
    // No observable fields are bound, so this always returns false.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        this.dirtyFlags = 0;
    }
  }
  // dirty flag
  private  long dirtyFlags = 0xffffffffffffffffL;
}
