package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * Binding for the translation confirm dialog: title, message, a checkbox row and confirm/cancel
 * buttons.
 */
public abstract class DialogTranslationConfirmBinding extends ViewDataBinding {

  public final AppCompatTextView cancelText;

  public final LinearLayout checkLayout;

  public final AppCompatTextView checkText;

  public final AppCompatCheckBox checkBox;

  public final LinearLayout contentLayout;

  public final AppCompatTextView confirmText;

  public final AppCompatTextView messageText;

  public final LinearLayout buttonLayout;

  public final AppCompatTextView titleText;

  /**
   * Parameters are positional and several share a type, so any reorder must be matched in the
   * implementation's super call.
   */
  protected DialogTranslationConfirmBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView cancelText, LinearLayout checkLayout,
      AppCompatTextView checkText, AppCompatCheckBox checkBox, LinearLayout contentLayout,
      AppCompatTextView confirmText, AppCompatTextView messageText, LinearLayout buttonLayout,
      AppCompatTextView titleText) {
    // Views are assigned only after the base constructor returns.
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelText = cancelText;
    this.checkLayout = checkLayout;
    this.checkText = checkText;
    this.checkBox = checkBox;
    this.contentLayout = contentLayout;
    this.confirmText = confirmText;
    this.messageText = messageText;
    this.buttonLayout = buttonLayout;
    this.titleText = titleText;
  }

  @NonNull
  public static DialogTranslationConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogTranslationConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the root's layout params from XML have no
    // parent to apply to; the caller attaches the view, as a dialog does with its content.
    return ViewDataBinding.inflateInternal(inflater, R.layout.dialog_translation_confirm, null, false, component);
  }
}
