package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.core.uicommon.widget.MidThicknessTextView;

/**
 * View references for the more-settings screen. Every field is final and set only here.
 */
public abstract class ReaderMoreSettingsBinding extends ViewDataBinding {
  public final LinearLayout linearTop;

  public final LinearLayout linearBottom;

  public final Switch switchToggle;

  public final MidThicknessTextView titleText;

  public final FrameLayout frameContainer;

  public final LinearLayout linearFooter;

  public final MidThicknessTextView subtitleText;

  public final AppCompatImageView iconImage;

  public final LinearLayout linearList;

  public final RecyclerView recyclerList;

  public final AppCompatImageView iconSecond;

  public final LinearLayout linearExtra;

  public final AppCompatSeekBar seekBar;

  /**
   * Argument order must match whatever subclass builds this binding from its mapped views array.
   */
  protected ReaderMoreSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout linearTop, LinearLayout linearBottom, Switch switchToggle,
      MidThicknessTextView titleText, FrameLayout frameContainer, LinearLayout linearFooter,
      MidThicknessTextView subtitleText, AppCompatImageView iconImage, LinearLayout linearList,
      RecyclerView recyclerList, AppCompatImageView iconSecond, LinearLayout linearExtra,
      AppCompatSeekBar seekBar) {
    // Base initialisation precedes the field stores.
    super(_bindingComponent, _root, _localFieldCount);
    this.linearTop = linearTop;
    this.linearBottom = linearBottom;
    this.switchToggle = switchToggle;
    this.titleText = titleText;
    this.frameContainer = frameContainer;
    this.linearFooter = linearFooter;
    this.subtitleText = subtitleText;
    this.iconImage = iconImage;
    this.linearList = linearList;
    this.recyclerList = recyclerList;
    this.iconSecond = iconSecond;
    this.linearExtra = linearExtra;
    this.seekBar = seekBar;
  }
}
