/*
 * Holds public final references to 34 views, each assigned once by the constructor. The fields are
 * named for audio quality, background music, display setting, loop playback, speed and timer
 * cards. No inflate method or slot table appears here, so a subclass must locate the views and
 * pass them in. The class adds no behaviour beyond ViewDataBinding.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.widget.ScaleRuleView;

public abstract class ReaderMarginSettingsBinding extends ViewDataBinding {
  /**
   * audioQualityCard, audioQualityHighOption and audioQualityOptions are a MaterialCardView, a
   * FrameLayout and a LinearLayout. The related ivAudioQuality and tvAudioQuality fields appear
   * further down, in alphabetical order.
   */
  public final MaterialCardView audioQualityCard;

  public final FrameLayout audioQualityHighOption;

  public final LinearLayout audioQualityOptions;

  public final MaterialCardView backgroundMusicCard;

  public final MaterialCardView displaySettingCard;

  /**
   * Typed FrameLayout, so only ViewGroup behaviour is reachable through this field.
   */
  public final FrameLayout imgSlideClose;

  /**
   * ivAudioQualityHelp and ivAudioQualityPremium are the two image views grouped under the
   * audio-quality names.
   */
  public final AppCompatImageView ivAudioQualityHelp;

  public final AppCompatImageView ivAudioQualityPremium;

  /**
   * The five AppCompatImageView fields from here down to ivTimerArrow share one type, so swapping
   * them in the constructor call would compile but bind the wrong view.
   */
  public final AppCompatImageView ivBackgroundMusicArrow;

  public final AppCompatImageView ivDisplaySettingArrow;

  public final AppCompatImageView ivLoopPlaybackArrow;

  public final AppCompatImageView ivSpeed;

  public final AppCompatImageView ivTimerArrow;

  public final MaterialCardView loopPlaybackCard;

  /**
   * This is the only field whose type comes from the app's own widget package.
   */
  public final ScaleRuleView scaleRuleView;

  /**
   * NestedScrollView from androidx is the only scrolling container among these fields.
   */
  public final NestedScrollView scrollContent;

  public final MaterialCardView speedCard;

  public final MaterialCardView timerSettingCard;

  /**
   * The 16 AppCompatTextView fields from here on are adjacent and share a type, so their argument
   * order in a subclass call matters most.
   */
  public final AppCompatTextView tvAudioQualityHigh;

  public final AppCompatTextView tvAudioQualityHint;

  public final AppCompatTextView tvAudioQualityStandard;

  public final AppCompatTextView tvAudioQualityStatus;

  public final AppCompatTextView tvAudioQualityTitle;

  public final AppCompatTextView tvBackgroundMusicSummary;

  public final AppCompatTextView tvBackgroundMusicTitle;

  public final AppCompatTextView tvDisplaySettingSummary;

  public final AppCompatTextView tvDisplaySettingTitle;

  public final AppCompatTextView tvLoopPlaybackSummary;

  public final AppCompatTextView tvLoopPlaybackTitle;

  public final AppCompatTextView tvPlaybackSettingsTitle;

  public final AppCompatTextView tvSpeed;

  public final AppCompatTextView tvSpeedLabel;

  public final AppCompatTextView tvTimerSummary;

  public final AppCompatTextView tvTimerTitle;

  /**
   * Parameters follow the alphabetical field order, with 34 views after the three ViewDataBinding
   * arguments. A subclass must pass them in exactly this order, because many neighbouring
   * parameters share a type and a swap would compile but bind the wrong view.
   */
  protected ReaderMarginSettingsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialCardView audioQualityCard, FrameLayout audioQualityHighOption,
      LinearLayout audioQualityOptions, MaterialCardView backgroundMusicCard, MaterialCardView displaySettingCard,
      FrameLayout imgSlideClose, AppCompatImageView ivAudioQualityHelp, AppCompatImageView ivAudioQualityPremium,
      AppCompatImageView ivBackgroundMusicArrow, AppCompatImageView ivDisplaySettingArrow,
      AppCompatImageView ivLoopPlaybackArrow, AppCompatImageView ivSpeed,
      AppCompatImageView ivTimerArrow, MaterialCardView loopPlaybackCard, ScaleRuleView scaleRuleView,
      NestedScrollView scrollContent, MaterialCardView speedCard, MaterialCardView timerSettingCard,
      AppCompatTextView tvAudioQualityHigh, AppCompatTextView tvAudioQualityHint, AppCompatTextView tvAudioQualityStandard,
      AppCompatTextView tvAudioQualityStatus, AppCompatTextView tvAudioQualityTitle, AppCompatTextView tvBackgroundMusicSummary,
      AppCompatTextView tvBackgroundMusicTitle, AppCompatTextView tvDisplaySettingSummary, AppCompatTextView tvDisplaySettingTitle,
      AppCompatTextView tvLoopPlaybackSummary, AppCompatTextView tvLoopPlaybackTitle, AppCompatTextView tvPlaybackSettingsTitle,
      AppCompatTextView tvSpeed, AppCompatTextView tvSpeedLabel,
      AppCompatTextView tvTimerSummary, AppCompatTextView tvTimerTitle) {
    // super runs first. The fields are final and each is assigned exactly once below, so they
    // cannot point to other views later.
    super(_bindingComponent, _root, _localFieldCount);
    this.audioQualityCard = audioQualityCard;
    this.audioQualityHighOption = audioQualityHighOption;
    this.audioQualityOptions = audioQualityOptions;
    this.backgroundMusicCard = backgroundMusicCard;
    this.displaySettingCard = displaySettingCard;
    this.imgSlideClose = imgSlideClose;
    this.ivAudioQualityHelp = ivAudioQualityHelp;
    this.ivAudioQualityPremium = ivAudioQualityPremium;
    this.ivBackgroundMusicArrow = ivBackgroundMusicArrow;
    this.ivDisplaySettingArrow = ivDisplaySettingArrow;
    this.ivLoopPlaybackArrow = ivLoopPlaybackArrow;
    this.ivSpeed = ivSpeed;
    this.ivTimerArrow = ivTimerArrow;
    this.loopPlaybackCard = loopPlaybackCard;
    this.scaleRuleView = scaleRuleView;
    this.scrollContent = scrollContent;
    this.speedCard = speedCard;
    this.timerSettingCard = timerSettingCard;
    this.tvAudioQualityHigh = tvAudioQualityHigh;
    this.tvAudioQualityHint = tvAudioQualityHint;
    this.tvAudioQualityStandard = tvAudioQualityStandard;
    this.tvAudioQualityStatus = tvAudioQualityStatus;
    this.tvAudioQualityTitle = tvAudioQualityTitle;
    this.tvBackgroundMusicSummary = tvBackgroundMusicSummary;
    this.tvBackgroundMusicTitle = tvBackgroundMusicTitle;
    this.tvDisplaySettingSummary = tvDisplaySettingSummary;
    this.tvDisplaySettingTitle = tvDisplaySettingTitle;
    this.tvLoopPlaybackSummary = tvLoopPlaybackSummary;
    this.tvLoopPlaybackTitle = tvLoopPlaybackTitle;
    this.tvPlaybackSettingsTitle = tvPlaybackSettingsTitle;
    this.tvSpeed = tvSpeed;
    this.tvSpeedLabel = tvSpeedLabel;
    this.tvTimerSummary = tvTimerSummary;
    this.tvTimerTitle = tvTimerTitle;
  }
}
