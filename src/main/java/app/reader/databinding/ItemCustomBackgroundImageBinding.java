/*
 * Gives a custom background image item typed access to its card, background image and add icon,
 * and inflates that layout into an optional parent. A subclass constructor must pass the views as
 * card, add icon, background image. This differs from the order the fields are declared in.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

public abstract class ItemCustomBackgroundImageBinding extends ViewDataBinding {

  public final AppCompatImageView ivBackgroundImage;

  public final MaterialCardView imageCard;

  public final AppCompatImageView ivAdd;

  protected ItemCustomBackgroundImageBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialCardView imageCard, AppCompatImageView ivAdd,
      AppCompatImageView ivBackgroundImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageCard = imageCard;
    this.ivAdd = ivAdd;
    this.ivBackgroundImage = ivBackgroundImage;
  }

  @NonNull
  public static ItemCustomBackgroundImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component from DataBindingUtil, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemCustomBackgroundImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a parent and attachToRoot false, the root gets layout params from that parent but is
    // not added to it.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_custom_background_image, root, attachToRoot, component);
  }
}
