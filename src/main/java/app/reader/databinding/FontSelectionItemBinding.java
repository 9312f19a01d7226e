package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * Binding for R.layout.item_font_selection. Every view reference is final and assigned exactly
 * once in the constructor.
 */
public abstract class FontSelectionItemBinding extends ViewDataBinding {
  public final AppCompatImageView ivChecked;

  public final AppCompatImageView ivDownloadArrow;

  public final AppCompatImageView ivFontName;

  public final AppCompatImageView ivMore;

  public final LinearLayout llDownloadBtn;

  public final LinearLayout rootLayout;

  public final AppCompatTextView tvDownloading;

  public final AppCompatTextView tvFileSize;

  public final AppCompatTextView tvFontName;

  /**
   * Argument order is fixed by this signature. FontSelectionItemBindingImpl casts its bindings
   * array entries to match it one for one.
   */
  protected FontSelectionItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView ivChecked, AppCompatImageView ivDownloadArrow,
      AppCompatImageView ivFontName, AppCompatImageView ivMore, LinearLayout llDownloadBtn,
      LinearLayout rootLayout, AppCompatTextView tvDownloading, AppCompatTextView tvFileSize,
      AppCompatTextView tvFontName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivChecked = ivChecked;
    this.ivDownloadArrow = ivDownloadArrow;
    this.ivFontName = ivFontName;
    this.ivMore = ivMore;
    this.llDownloadBtn = llDownloadBtn;
    this.rootLayout = rootLayout;
    this.tvDownloading = tvDownloading;
    this.tvFileSize = tvFileSize;
    this.tvFontName = tvFontName;
  }

  /**
   * Delegates with DataBindingUtil's default component, the same path as the four-argument
   * overload.
   */
  public static FontSelectionItemBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   * @param inflater The LayoutInflater used to inflate the View.
   * @param root The root view.
   * @param attachToRoot True if the inflated View should be attached to the root.
   * @param component The DataBindingComponent cast as an unbound type (Object).
   *
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  public static FontSelectionItemBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // With attachToRoot false, the inflated view is returned detached and root only supplies
    // layout params.
    return ViewDataBinding.<FontSelectionItemBinding>inflateInternal(inflater, R.layout.item_font_selection, root, attachToRoot, component);
  }
}
