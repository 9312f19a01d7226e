/*
 * Gives a highlight colour item typed access to its colour image, custom colour image and colour
 * name, and inflates that layout into an optional parent. The constructor takes the views as
 * ivColor, ivColorCustom, tvColorName, which differs from the field order. A subclass has to match
 * the constructor.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class ItemTtsHighlightColorBinding extends ViewDataBinding {

  public final AppCompatImageView ivColor;

  public final AppCompatTextView tvColorName;

  public final AppCompatImageView ivColorCustom;

  protected ItemTtsHighlightColorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatImageView ivColor, AppCompatImageView ivColorCustom,
      AppCompatTextView tvColorName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivColor = ivColor;
    this.ivColorCustom = ivColorCustom;
    this.tvColorName = tvColorName;
  }

  @NonNull
  public static ItemTtsHighlightColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the DataBindingUtil default component, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTtsHighlightColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the root is added to the parent. When false, it is only measured
    // against that parent's layout params.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_tts_highlight_color, root, attachToRoot, component);
  }
}
