/*
 * Base binding for the manage dialog layout. It exposes the confirm button, close container, list,
 * two texts and divider, and has static helpers that inflate dialog_home_manage into a new
 * binding.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;

public abstract class HomeManageDialogBinding extends ViewDataBinding {
  public final MaterialButton btnConfirm;

  public final FrameLayout closeContainer;

  public final RecyclerView list;

  public final AppCompatTextView titleText;

  public final AppCompatTextView subtitleText;

  public final View divider;

  /**
   * Views are stored by position: actionButton fills btnConfirm and container fills
   * closeContainer.
   */
  protected HomeManageDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton actionButton, FrameLayout container, RecyclerView list,
      AppCompatTextView titleText, AppCompatTextView subtitleText, View divider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnConfirm = actionButton;
    this.closeContainer = container;
    this.list = list;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.divider = divider;
  }

  /**
   * Inflates with the default binding component and no parent, so the caller must attach getRoot()
   * itself.
   */
  public static HomeManageDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static HomeManageDialogBinding inflate(LayoutInflater inflater,
      Object component) {
    // Parent is null and attachToRoot is false, so the view comes back detached. The result is
    // cast because inflateInternal returns a general ViewDataBinding.
    return (HomeManageDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.dialog_home_manage, null, false, component);
  }
}
