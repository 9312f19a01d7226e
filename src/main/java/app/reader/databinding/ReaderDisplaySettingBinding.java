/*
 * Exposes the views of the fragment_reader_display_setting layout as public final fields, and
 * provides static inflate methods that build that layout and return its binding. Both overloads
 * end in ViewDataBinding.inflateInternal, which inflates the layout and obtains the binding
 * through DataBindingUtil. ReaderDisplaySettingBindingImpl is the subclass shown whose private
 * constructor maps the 28 views into these fields. The constructor here only stores the views it
 * is handed.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

public abstract class ReaderDisplaySettingBinding extends ViewDataBinding {
  /**
   * The Impl fills the five buttons from these slots: btnFullBook 14, btnCurrentChapter 15,
   * btnPercentage 18, btnPageNumber 19 and btnHidden 20.
   */
  public final MaterialButton btnCurrentChapter;

  public final MaterialButton btnFullBook;

  public final MaterialButton btnHidden;

  public final MaterialButton btnPageNumber;

  public final MaterialButton btnPercentage;

  /**
   * cardProgressPreview is slot 21. It is followed in slot order by tvPreviewChapter, the two
   * preview bar cards, tvPreviewTime, ivPreviewBattery and tvPreviewPercent, which take slots 22
   * to 27.
   */
  public final MaterialCardView cardProgressPreview;

  /**
   * clContent is slot 1, the first view recorded after the root.
   */
  public final ConstraintLayout clContent;

  public final AppCompatImageView ivBack;

  public final AppCompatImageView ivPreviewBattery;

  /**
   * llBack is slot 2 and ivBack is slot 3 in the Impl's table.
   */
  public final LinearLayout llBack;

  public final LinearLayout llProgressInfoOptions;

  public final LinearLayout llProgressRangeOptions;

  public final LinearLayout llShowChapterTitle;

  public final LinearLayout llTimeBattery;

  /**
   * scrollRoot is slot 0, the root view of the layout. The Impl clears its tag and attaches the
   * binding to it.
   */
  public final ScrollView scrollRoot;

  /**
   * Both switches are android.widget.Switch. switchShowChapterTitle is slot 7 and
   * switchTimeBattery is slot 10.
   */
  public final Switch switchShowChapterTitle;

  public final Switch switchTimeBattery;

  public final AppCompatTextView tvPreviewChapter;

  public final AppCompatTextView tvPreviewPercent;

  public final AppCompatTextView tvPreviewTime;

  public final AppCompatTextView tvProgressDisplayRange;

  public final AppCompatTextView tvProgressInfoFormat;

  public final AppCompatTextView tvReadingProgress;

  public final AppCompatTextView tvShowChapterTitle;

  public final AppCompatTextView tvTimeBattery;

  public final AppCompatTextView tvTitle;

  public final MaterialCardView viewPreviewBarFirst;

  public final MaterialCardView viewPreviewBarSecond;

  /**
   * Takes 28 views in alphabetical field order, which differs from slot order. A new view needs a
   * new parameter here, a matching cast in the Impl's private constructor, and a larger count
   * passed to mapBindings.
   */
  protected ReaderDisplaySettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton btnCurrentChapter, MaterialButton btnFullBook, MaterialButton btnHidden,
      MaterialButton btnPageNumber, MaterialButton btnPercentage,
      MaterialCardView cardProgressPreview, ConstraintLayout clContent, AppCompatImageView ivBack,
      AppCompatImageView ivPreviewBattery, LinearLayout llBack,
      LinearLayout llProgressInfoOptions, LinearLayout llProgressRangeOptions,
      LinearLayout llShowChapterTitle, LinearLayout llTimeBattery, ScrollView scrollRoot,
      Switch switchShowChapterTitle, Switch switchTimeBattery, AppCompatTextView tvPreviewChapter,
      AppCompatTextView tvPreviewPercent, AppCompatTextView tvPreviewTime,
      AppCompatTextView tvProgressDisplayRange, AppCompatTextView tvProgressInfoFormat,
      AppCompatTextView tvReadingProgress, AppCompatTextView tvShowChapterTitle,
      AppCompatTextView tvTimeBattery, AppCompatTextView tvTitle,
      MaterialCardView viewPreviewBarFirst, MaterialCardView viewPreviewBarSecond) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCurrentChapter = btnCurrentChapter;
    this.btnFullBook = btnFullBook;
    this.btnHidden = btnHidden;
    this.btnPageNumber = btnPageNumber;
    this.btnPercentage = btnPercentage;
    this.cardProgressPreview = cardProgressPreview;
    this.clContent = clContent;
    this.ivBack = ivBack;
    this.ivPreviewBattery = ivPreviewBattery;
    this.llBack = llBack;
    this.llProgressInfoOptions = llProgressInfoOptions;
    this.llProgressRangeOptions = llProgressRangeOptions;
    this.llShowChapterTitle = llShowChapterTitle;
    this.llTimeBattery = llTimeBattery;
    this.scrollRoot = scrollRoot;
    this.switchShowChapterTitle = switchShowChapterTitle;
    this.switchTimeBattery = switchTimeBattery;
    this.tvPreviewChapter = tvPreviewChapter;
    this.tvPreviewPercent = tvPreviewPercent;
    this.tvPreviewTime = tvPreviewTime;
    this.tvProgressDisplayRange = tvProgressDisplayRange;
    this.tvProgressInfoFormat = tvProgressInfoFormat;
    this.tvReadingProgress = tvReadingProgress;
    this.tvShowChapterTitle = tvShowChapterTitle;
    this.tvTimeBattery = tvTimeBattery;
    this.tvTitle = tvTitle;
    this.viewPreviewBarFirst = viewPreviewBarFirst;
    this.viewPreviewBarSecond = viewPreviewBarSecond;
  }

  /**
   * Passes on whatever component DataBindingUtil currently holds as its default, unchanged.
   */
  public static ReaderDisplaySettingBinding inflate(LayoutInflater inflater,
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
  public static ReaderDisplaySettingBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // attachToRoot decides whether the inflated tree is added to root; with false, root only
    // supplies layout parameters. The type argument fixes the return type, so callers need no
    // cast.
    return ViewDataBinding.<ReaderDisplaySettingBinding>inflateInternal(inflater, R.layout.fragment_reader_display_setting, root, attachToRoot, component);
  }
}
