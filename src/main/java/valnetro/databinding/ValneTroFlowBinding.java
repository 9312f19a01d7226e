/*
 * Abstract data binding for a step-based flow screen. It holds the flow container, the close
 * button frame, a content linear layout, a fragment container, a loading frame, a step progress
 * bar and the root constraint layout, plus the flow's view model variable. A generated
 * implementation passes in the views through the constructor.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel;
import com.solviria.feature.valnetro.impl.widget.StepProgressBar;

public abstract class ValneTroFlowBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout flowContainer;

  @NonNull
  public final FrameLayout closePageBtn;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final FrameLayout loadingLayout;

  @NonNull
  public final StepProgressBar stepProgressBar;

  /**
   * Unlike the other bindings in this package, the root layout is a public field here, so callers
   * reach it directly.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * View model variable for the flow, set by a generated implementation.
   */
  protected ValneTroFlowViewModel viewModel;

  protected ValneTroFlowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout flowContainer, FrameLayout closePageBtn, LinearLayout contentLayout,
      FragmentContainerView fragmentContainer, FrameLayout loadingLayout,
      StepProgressBar stepProgressBar, ConstraintLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.flowContainer = flowContainer;
    this.closePageBtn = closePageBtn;
    this.contentLayout = contentLayout;
    this.fragmentContainer = fragmentContainer;
    this.loadingLayout = loadingLayout;
    this.stepProgressBar = stepProgressBar;
    this.rootLayout = rootLayout;
  }
}
