/*
 * Holds public final references to thirteen views, each assigned once in the constructor. The
 * field names refer to internal and external tabs and panels, a sound list, a volume icon and seek
 * bar, and a back control. No inflate method or slot table appears here, so a subclass must supply
 * the views in the constructor's order.
 */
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

public abstract class ReaderMoreSettingsBinding extends ViewDataBinding {
  /**
   * Declared and taken first, ahead of the alphabetical order the other twelve fields follow.
   */
  public final LinearLayout linearTop;

  public final LinearLayout externalPanel;

  public final Switch externalSwitch;

  public final MidThicknessTextView externalTab;

  public final FrameLayout flytCancel;

  public final LinearLayout internalPanel;

  public final MidThicknessTextView internalTab;

  public final AppCompatImageView ivBack;

  public final LinearLayout llBack;

  /**
   * The only RecyclerView here; how it gets an adapter is not decided in this class.
   */
  public final RecyclerView soundList;

  public final AppCompatImageView volumeIcon;

  public final LinearLayout volumePanel;

  public final AppCompatSeekBar volumeSeekBar;

  /**
   * A subclass must pass views in this order. Several parameters share a type, such as the
   * LinearLayout and MidThicknessTextView ones, so a swap would compile but bind the wrong view.
   */
  protected ReaderMoreSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout linearTop, LinearLayout externalPanel, Switch externalSwitch,
      MidThicknessTextView externalTab, FrameLayout flytCancel, LinearLayout internalPanel,
      MidThicknessTextView internalTab, AppCompatImageView ivBack, LinearLayout llBack,
      RecyclerView soundList, AppCompatImageView volumeIcon, LinearLayout volumePanel,
      AppCompatSeekBar volumeSeekBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.linearTop = linearTop;
    this.externalPanel = externalPanel;
    this.externalSwitch = externalSwitch;
    this.externalTab = externalTab;
    this.flytCancel = flytCancel;
    this.internalPanel = internalPanel;
    this.internalTab = internalTab;
    this.ivBack = ivBack;
    this.llBack = llBack;
    this.soundList = soundList;
    this.volumeIcon = volumeIcon;
    this.volumePanel = volumePanel;
    this.volumeSeekBar = volumeSeekBar;
  }

}
