/*
 * Exposes the six views of a dialog layout (container, two buttons, card, title and warning text)
 * as public final fields, each assigned once in the constructor from what DialogBindingImpl
 * mapped. The field names differ from the layout ids: titleView comes from titleTv, warningView
 * from warningTv, and the buttons from negativeBtn and positiveBtn.
 */
package app.binding4;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public abstract class DialogBinding extends ViewDataBinding {
  public final FrameLayout contentContainer;

  public final MaterialButton negativeButton;

  public final MaterialButton positiveButton;

  public final MaterialCardView rootView;

  public final AppCompatTextView titleView;

  public final AppCompatTextView warningView;

  protected DialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentContainer, MaterialButton negativeButton, MaterialButton positiveButton,
      MaterialCardView rootView, AppCompatTextView titleView, AppCompatTextView warningView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentContainer = contentContainer;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.rootView = rootView;
    this.titleView = titleView;
    this.warningView = warningView;
  }
}
