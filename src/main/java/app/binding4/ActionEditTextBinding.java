/*
 * Holds the ActionEditText of a layout as a public final field set once by the constructor;
 * ActionEditTextBindingImpl supplies the view found in the inflated hierarchy.
 */
package app.binding4;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.edittext.ActionEditText;

public abstract class ActionEditTextBinding extends ViewDataBinding {
  public final ActionEditText editText;

  protected ActionEditTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ActionEditText editText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.editText = editText;
  }
}
