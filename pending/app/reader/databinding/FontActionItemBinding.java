package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * Base binding for a font action row; all nine views are set once and never reassigned.
 */
public abstract class FontActionItemBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final AppCompatImageView leftIcon;

  @NonNull
  public final AppCompatImageView centerIcon;

  @NonNull
  public final AppCompatImageView rightIcon;

  @NonNull
  public final LinearLayout leftContainer;

  @NonNull
  public final LinearLayout rightContainer;

  @NonNull
  public final AppCompatTextView titleView;

  @NonNull
  public final AppCompatTextView subtitleView;

  @NonNull
  public final View dividerView;

  protected FontActionItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout rootLayout, AppCompatImageView leftIcon, AppCompatImageView centerIcon,
      AppCompatImageView rightIcon, LinearLayout leftContainer, LinearLayout rightContainer,
      AppCompatTextView titleView, AppCompatTextView subtitleView, View dividerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.leftIcon = leftIcon;
    this.centerIcon = centerIcon;
    this.rightIcon = rightIcon;
    this.leftContainer = leftContainer;
    this.rightContainer = rightContainer;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.dividerView = dividerView;
  }

  /**
   * Delegates with the default DataBindingComponent.
   */
  @NonNull
  public static FontActionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Root may be null only when the views are not attached to it.
   */
  @NonNull
  @Deprecated
  public static FontActionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Always inflates item_font_action; the layout must produce this binding class.
    return ViewDataBinding.<FontActionItemBinding>inflateInternal(inflater, R.layout.item_font_action, root, attachToRoot, component);
  }
}
