/*
 * Holds direct references to the confirm dialog's views: title and content text, the cbDontRemind
 * checkbox, the cancel and confirm buttons, their button row and the enclosing card. Each
 * reference is assigned once in the constructor and never changes. The class is abstract, so a
 * concrete subclass supplies the views after it maps the layout.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public abstract class DialogConfirmBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final AppCompatCheckBox cbDontRemind;

  @NonNull
  public final MaterialCardView dialogCardView;

  @NonNull
  public final LinearLayout llButtons;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTitle;

  protected DialogConfirmBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton btnCancel, MaterialButton btnConfirm, AppCompatCheckBox cbDontRemind,
      MaterialCardView dialogCardView, LinearLayout llButtons, TextView tvContent,
      TextView tvTitle) {
    // Passes the observed-field count through to the base binding before any view is stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.cbDontRemind = cbDontRemind;
    this.dialogCardView = dialogCardView;
    this.llButtons = llButtons;
    this.tvContent = tvContent;
    this.tvTitle = tvTitle;
  }
}
