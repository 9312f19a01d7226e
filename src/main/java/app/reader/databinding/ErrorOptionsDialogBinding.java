/*
 * Holds typed references to the views of an error-options dialog layout as public final fields, so
 * callers read views directly instead of looking them up. The class is abstract, and
 * ErrorOptionsDialogBindingImpl creates the instance by locating each view and passing it to the
 * constructor. Adding or removing a view means changing the fields, the constructor parameters and
 * the Impl's slot table together.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;

public abstract class ErrorOptionsDialogBinding extends ViewDataBinding {
  public final MaterialButton btnCancel;

  public final MaterialButton btnConfirm;

  public final AppCompatEditText etOtherInput;

  public final AppCompatImageView ivClose;

  public final AppCompatImageView ivOtherCheckIcon;

  public final LinearLayout llOtherOption;

  public final RecyclerView rvErrorOptions;

  public final TextView tvOtherOption;

  public final MidThicknessTextView tvTitle;

  /**
   * ViewDataBinding's constructor runs first, so the root and local field count are set before any
   * view is stored. Parameters follow alphabetical field order, and ErrorOptionsDialogBindingImpl
   * passes 0 as the count.
   */
  protected ErrorOptionsDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton btnCancel, MaterialButton btnConfirm, AppCompatEditText etOtherInput,
      AppCompatImageView ivClose, AppCompatImageView ivOtherCheckIcon,
      LinearLayout llOtherOption, RecyclerView rvErrorOptions, TextView tvOtherOption,
      MidThicknessTextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.etOtherInput = etOtherInput;
    this.ivClose = ivClose;
    this.ivOtherCheckIcon = ivOtherCheckIcon;
    this.llOtherOption = llOtherOption;
    this.rvErrorOptions = rvErrorOptions;
    this.tvOtherOption = tvOtherOption;
    this.tvTitle = tvTitle;
  }
}
