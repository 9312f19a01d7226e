/*
 * Base binding for a play wait dialog layout with three text views. Static helpers inflate
 * view_optimized_background_play_wait_dialog and return the typed binding.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

public abstract class PlayWaitDialogBinding extends ViewDataBinding {
  public final AppCompatTextView textFirst;

  public final AppCompatTextView textSecond;

  public final AppCompatTextView textThird;

  protected PlayWaitDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView textFirst, AppCompatTextView textSecond, AppCompatTextView textThird) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textFirst = textFirst;
    this.textSecond = textSecond;
    this.textThird = textThird;
  }

  /**
   * Forwards to the four-argument overload with the default binding component.
   */
  public static PlayWaitDialogBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PlayWaitDialogBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // When attachToRoot is true, the inflated view is added to root. Otherwise root only supplies
    // layout parameters and may be null.
    return (PlayWaitDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.view_optimized_background_play_wait_dialog, root, attachToRoot, component);
  }
}
