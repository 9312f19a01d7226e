/*
 * Exposes the card panel and circular progress indicator of a progress layout as public final
 * fields assigned once by the constructor; ProgressCardBindingImpl supplies them from slots 1 and
 * 2 of its mapped view array.
 */
package app.binding4;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public abstract class ProgressCardBinding extends ViewDataBinding {
  public final MaterialCardView panelCardView;

  public final CircularProgressIndicator progressIndicator;

  protected ProgressCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView panelCardView, CircularProgressIndicator progressIndicator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.panelCardView = panelCardView;
    this.progressIndicator = progressIndicator;
  }
}
