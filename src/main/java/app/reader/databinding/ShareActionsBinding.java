/*
 * Holds final references to fifteen views: seven action icons, three layout rows, a progress
 * container with its circular indicator, and three text views. It also keeps a bindable
 * ReaderTopMenuUiState. The getter reads the stored field, while the setter is abstract, so a
 * concrete subclass decides how a new state is stored and pushed to the views.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState;

public abstract class ShareActionsBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView closeIcon;

  @NonNull
  public final AppCompatImageView shareIcon;

  @NonNull
  public final AppCompatImageView deleteIcon;

  @NonNull
  public final AppCompatImageView editIcon;

  @NonNull
  public final AppCompatImageView copyIcon;

  @NonNull
  public final AppCompatImageView moreIcon;

  @NonNull
  public final AppCompatImageView refreshIcon;

  @NonNull
  public final LinearLayout actionsLayout;

  @NonNull
  public final LinearLayout toolbarLayout;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final FrameLayout progressContainer;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final AppCompatTextView titleView;

  @NonNull
  public final AppCompatTextView subtitleView;

  @NonNull
  public final AppCompatTextView hintView;

  /**
   * Starts null and is assigned only by subclasses, as setUiState is abstract.
   */
  @Bindable
  protected ReaderTopMenuUiState mUiState;

  protected ShareActionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView closeIcon, AppCompatImageView shareIcon, AppCompatImageView deleteIcon,
      AppCompatImageView editIcon, AppCompatImageView copyIcon, AppCompatImageView moreIcon,
      AppCompatImageView refreshIcon, LinearLayout actionsLayout, LinearLayout toolbarLayout,
      LinearLayout footerLayout, FrameLayout progressContainer,
      CircularProgressIndicator progressIndicator, AppCompatTextView titleView,
      AppCompatTextView subtitleView, AppCompatTextView hintView) {
    // The base constructor runs first, then each view reference is stored once and never
    // reassigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.closeIcon = closeIcon;
    this.shareIcon = shareIcon;
    this.deleteIcon = deleteIcon;
    this.editIcon = editIcon;
    this.copyIcon = copyIcon;
    this.moreIcon = moreIcon;
    this.refreshIcon = refreshIcon;
    this.actionsLayout = actionsLayout;
    this.toolbarLayout = toolbarLayout;
    this.footerLayout = footerLayout;
    this.progressContainer = progressContainer;
    this.progressIndicator = progressIndicator;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.hintView = hintView;
  }

  /**
   * Accepts null; getUiState returns whatever an implementation has stored in mUiState.
   */
  public abstract void setUiState(@Nullable ReaderTopMenuUiState uiState);

  @Nullable
  public ReaderTopMenuUiState getUiState() {
    // Returns the stored state as is, or null if none has been set.
    return mUiState;
  }
}
