/*
 * Abstract data binding for the voice list page. It holds the empty-state layout with its clone
 * button, the content layout with the list RecyclerView, and the add-voice card and frame, plus
 * the page's view model variable. The generated implementation passes in the views through the
 * constructor.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesViewModel;

public abstract class MyVoicesBinding extends ViewDataBinding {
  @NonNull
  public final MaterialCardView addVoicesCardView;

  @NonNull
  public final FrameLayout addVoicesLayout;

  @NonNull
  public final MaterialButton cloneVoiceBtn;

  @NonNull
  public final FrameLayout contentLayout;

  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final RecyclerView myVoicesRecyclerView;

  /**
   * View model variable, assigned through the implementation's setViewModel.
   */
  protected MyVoicesViewModel viewModel;

  /**
   * The argument order is fixed by the generated implementation, which casts each mapped slot into
   * its place.
   */
  protected MyVoicesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView addVoicesCardView, FrameLayout addVoicesLayout, MaterialButton cloneVoiceBtn,
      FrameLayout contentLayout, LinearLayout emptyLayout, RecyclerView myVoicesRecyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addVoicesCardView = addVoicesCardView;
    this.addVoicesLayout = addVoicesLayout;
    this.cloneVoiceBtn = cloneVoiceBtn;
    this.contentLayout = contentLayout;
    this.emptyLayout = emptyLayout;
    this.myVoicesRecyclerView = myVoicesRecyclerView;
  }
}
