/*
 * Abstract data binding for one voice list item. It keeps public references to the avatar, title
 * and language texts, the delete and go-to-save buttons, and the more-button frame and icon, plus
 * the uiState the views are filled from. The generated implementation passes in the views through
 * the constructor and reads uiState on each rebind.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.feature.valnetro.api.model.MyVoiceItemUiState;

public abstract class MyVoiceItemBinding extends ViewDataBinding {
  @NonNull
  public final ShapeableImageView avatar;

  @NonNull
  public final MaterialButton deleteBtn;

  @NonNull
  public final MaterialButton goToSaveVoiceBtn;

  @NonNull
  public final AppCompatTextView languageText;

  @NonNull
  public final AppCompatImageView moreIv;

  @NonNull
  public final FrameLayout moreBtn;

  @NonNull
  public final AppCompatTextView titleText;

  /**
   * Current item state; null is allowed and produces hidden buttons and empty texts on rebind.
   */
  protected MyVoiceItemUiState uiState;

  /**
   * Stores the views the implementation found by binding index; _localFieldCount is passed through
   * to ViewDataBinding.
   */
  protected MyVoiceItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ShapeableImageView avatar, MaterialButton deleteBtn, MaterialButton goToSaveVoiceBtn,
      AppCompatTextView languageText, AppCompatImageView moreIv, FrameLayout moreBtn,
      AppCompatTextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.deleteBtn = deleteBtn;
    this.goToSaveVoiceBtn = goToSaveVoiceBtn;
    this.languageText = languageText;
    this.moreIv = moreIv;
    this.moreBtn = moreBtn;
    this.titleText = titleText;
  }
}
