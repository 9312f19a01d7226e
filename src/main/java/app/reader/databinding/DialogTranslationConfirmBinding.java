/*
 * Exposes the views of the translation-confirm dialog layout as final fields: source and target
 * language cards with their values, the display mode row and value, the remember checkbox, and the
 * start and cancel buttons. The class also inflates that layout. Both inflate overloads end in
 * inflateInternal with no parent and attachToRoot false, so the returned root belongs to no
 * container until the caller places it. The constructor only stores the view references a subclass
 * found in the inflated tree.
 */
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

public abstract class DialogTranslationConfirmBinding extends ViewDataBinding {

  public final AppCompatTextView cancelButton;

  public final LinearLayout displayModeRow;

  public final AppCompatTextView displayModeValue;

  public final AppCompatCheckBox rememberOption;

  public final LinearLayout sourceLanguageCard;

  public final AppCompatTextView sourceLanguageValue;

  public final AppCompatTextView startButton;

  public final LinearLayout targetLanguageCard;

  public final AppCompatTextView targetLanguageValue;

  protected DialogTranslationConfirmBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView cancelButton, LinearLayout displayModeRow,
      AppCompatTextView displayModeValue, AppCompatCheckBox rememberOption, LinearLayout sourceLanguageCard,
      AppCompatTextView sourceLanguageValue, AppCompatTextView startButton, LinearLayout targetLanguageCard,
      AppCompatTextView targetLanguageValue) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelButton = cancelButton;
    this.displayModeRow = displayModeRow;
    this.displayModeValue = displayModeValue;
    this.rememberOption = rememberOption;
    this.sourceLanguageCard = sourceLanguageCard;
    this.sourceLanguageValue = sourceLanguageValue;
    this.startButton = startButton;
    this.targetLanguageCard = targetLanguageCard;
    this.targetLanguageValue = targetLanguageValue;
  }

  @NonNull
  public static DialogTranslationConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the process-wide default DataBindingComponent from DataBindingUtil, which is null
    // unless one has been set.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogTranslationConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent, the root's layout_ attributes are not resolved against any container,
    // and nothing is attached.
    return ViewDataBinding.inflateInternal(inflater, R.layout.dialog_translation_confirm, null, false, component);
  }
}
