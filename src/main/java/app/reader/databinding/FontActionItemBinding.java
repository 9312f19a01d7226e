/*
 * Holds final references to the nine views of the font action row and inflates that row from
 * R.layout.item_font_action. Both inflate overloads end in ViewDataBinding.inflateInternal, which
 * inflates the layout and returns the binding created for it; the three-argument form only adds
 * the default DataBindingComponent. When attachToRoot is true and root is non-null, the inflated
 * row is added to that parent.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class FontActionItemBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout flActionLeading;

  @NonNull
  public final AppCompatImageView ivActionArrow;

  @NonNull
  public final AppCompatImageView ivActionIcon;

  @NonNull
  public final AppCompatImageView ivColorAutoPreview;

  @NonNull
  public final LinearLayout llActionButton;

  @NonNull
  public final LinearLayout rightContainer;

  @NonNull
  public final AppCompatTextView tvActionButton;

  @NonNull
  public final AppCompatTextView tvActionTitle;

  @NonNull
  public final View viewColorPreview;

  /**
   * Every view reference is final and set exactly once here; the base constructor receives the
   * component, root and observed-field count first.
   */
  protected FontActionItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout flActionLeading, AppCompatImageView ivActionArrow, AppCompatImageView ivActionIcon,
      AppCompatImageView ivColorAutoPreview, LinearLayout llActionButton, LinearLayout rightContainer,
      AppCompatTextView tvActionButton, AppCompatTextView tvActionTitle, View viewColorPreview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.flActionLeading = flActionLeading;
    this.ivActionArrow = ivActionArrow;
    this.ivActionIcon = ivActionIcon;
    this.ivColorAutoPreview = ivColorAutoPreview;
    this.llActionButton = llActionButton;
    this.rightContainer = rightContainer;
    this.tvActionButton = tvActionButton;
    this.tvActionTitle = tvActionTitle;
    this.viewColorPreview = viewColorPreview;
  }

  @NonNull
  public static FontActionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses whatever component DataBindingUtil holds as its default, which is null if none was ever
    // set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FontActionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id fixes what is inflated; the type argument is only a cast, so the binding made
    // for that layout must be a FontActionItemBinding.
    return ViewDataBinding.<FontActionItemBinding>inflateInternal(inflater, R.layout.item_font_action, root, attachToRoot, component);
  }
}
