package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Base binding for a confirm dialog; subclasses pass each view once and the fields never change
 * afterwards.
 */
public abstract class DialogConfirmBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final AppCompatCheckBox checkBox;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView messageText;

  /**
   * _localFieldCount is the number of observables the subclass watches; the views must be non-null
   * to match the NonNull fields.
   */
  protected DialogConfirmBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton primaryButton, MaterialButton secondaryButton, AppCompatCheckBox checkBox,
      MaterialCardView cardView, LinearLayout containerLayout, TextView titleText,
      TextView messageText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.checkBox = checkBox;
    this.cardView = cardView;
    this.containerLayout = containerLayout;
    this.titleText = titleText;
    this.messageText = messageText;
  }
}
