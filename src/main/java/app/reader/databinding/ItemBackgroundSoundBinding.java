/*
 * Gives a background sound list item typed access to its root row, icon and icon background, check
 * mark, name text and selection ring, and inflates that layout into an optional parent. The
 * binding declares no data variables, so any content has to be set on these fields directly.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.widget.MidThicknessTextView;
import com.solviria.app.reader.R;

public abstract class ItemBackgroundSoundBinding extends ViewDataBinding {

  public final AppCompatImageView checkedIcon;

  public final AppCompatImageView icon;

  public final FrameLayout iconBackground;

  public final MidThicknessTextView nameText;

  public final View selectionRing;

  protected ItemBackgroundSoundBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout rootLayout, AppCompatImageView checkedIcon, AppCompatImageView icon,
      FrameLayout iconBackground, MidThicknessTextView nameText, View selectionRing) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.checkedIcon = checkedIcon;
    this.icon = icon;
    this.iconBackground = iconBackground;
    this.nameText = nameText;
    this.selectionRing = selectionRing;
  }

  /**
   * Assigned in the constructor above like the other fields. Because it has no initializer, where
   * it is declared has no effect.
   */
  public final LinearLayout rootLayout;

  @NonNull
  public static ItemBackgroundSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, the root is added to root. List adapters pass false because the
    // list attaches item views itself.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemBackgroundSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component is forwarded for custom binding adapters. Otherwise this behaves like the
    // three-argument overload.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_background_sound, root, attachToRoot, component);
  }
}
