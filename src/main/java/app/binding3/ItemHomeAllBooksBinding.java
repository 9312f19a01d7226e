/*
 * Base binding for a home all-books item layout. It holds the icon, message, progress indicator,
 * action row, error icon and retry button, plus a HomeAllBookUiState variable.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;

public abstract class ItemHomeAllBooksBinding extends ViewDataBinding {
  public final AppCompatImageView icon;

  public final AppCompatTextView message;

  public final CircularProgressIndicator progress;

  public final LinearLayout actions;

  public final AppCompatImageView errorIcon;

  public final MaterialButton retryButton;

  /**
   * Not assigned in this class, so getUiState returns null until a subclass sets it.
   */
  protected HomeAllBookUiState mUiState;

  /**
   * Views are stored in parameter order, so callers must pass them in the same order as the
   * fields.
   */
  protected ItemHomeAllBooksBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView icon, AppCompatTextView message, CircularProgressIndicator progress,
      LinearLayout actions, AppCompatImageView errorIcon, MaterialButton retryButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.message = message;
    this.progress = progress;
    this.actions = actions;
    this.errorIcon = errorIcon;
    this.retryButton = retryButton;
  }

    @androidx.annotation.Nullable
    public HomeAllBookUiState getUiState() {
        return mUiState;
    }
}
