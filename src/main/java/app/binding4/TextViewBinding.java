/*
 * Exposes one AppCompatTextView as a public final field set once in the constructor; in
 * TextViewBindingImpl that view is the layout's root itself.
 */
package app.binding4;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class TextViewBinding extends ViewDataBinding {
  public final AppCompatTextView textView;

  protected TextViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }
}
