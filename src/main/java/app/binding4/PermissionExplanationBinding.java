/*
 * Holds the title and content text views of the view_permission_explanation layout and offers
 * static inflate methods for it. The three-argument inflate delegates to the four-argument one.
 * That method inflates the layout through ViewDataBinding.inflateInternal and casts the result, so
 * the layout must produce a PermissionExplanationBinding.
 */
package app.binding4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.R;

public abstract class PermissionExplanationBinding extends ViewDataBinding {
  public final AppCompatTextView contentView;

  public final AppCompatTextView titleView;

  protected PermissionExplanationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView contentView, AppCompatTextView titleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentView = contentView;
    this.titleView = titleView;
  }

  public static PermissionExplanationBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Uses the component returned by DataBindingUtil.getDefaultComponent() as the default.
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PermissionExplanationBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // The cast fails with ClassCastException if the layout resolves to a different binding class.
    return (PermissionExplanationBinding)ViewDataBinding.inflateInternal(inflater, R.layout.view_permission_explanation, root, attachToRoot, component);
  }
}
