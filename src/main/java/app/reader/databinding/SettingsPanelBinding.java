/*
 * Holds the views of a settings panel: a controls root with previous, play, next and close icons,
 * left and right containers, a divider, a title text, a content frame and a horizontal scroll
 * view. It only stores references handed in by a subclass constructor, and the base
 * ViewDataBinding keeps the root and local field count.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class SettingsPanelBinding extends ViewDataBinding {

  public final AppCompatImageView iconClose;

  public final AppCompatImageView iconNext;

  public final AppCompatImageView iconPlay;

  public final AppCompatImageView iconPrev;

  public final View dividerView;

  public final FrameLayout contentFrame;

  public final ConstraintLayout controlsRoot;

  public final LinearLayout leftContainer;

  public final LinearLayout rightContainer;

  public final HorizontalScrollView scrollView;

  public final AppCompatTextView titleText;

  /**
   * The parameter order differs from the field declaration order: the containers come before
   * dividerView and controlsRoot, and contentFrame comes before scrollView. A subclass must follow
   * this signature, not the field list, or views land in the wrong fields.
   */
  protected SettingsPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView iconClose, AppCompatImageView iconNext, AppCompatImageView iconPlay,
      AppCompatImageView iconPrev, LinearLayout leftContainer, LinearLayout rightContainer,
      View dividerView, ConstraintLayout controlsRoot, AppCompatTextView titleText,
      FrameLayout contentFrame, HorizontalScrollView scrollView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.iconClose = iconClose;
    this.iconNext = iconNext;
    this.iconPlay = iconPlay;
    this.iconPrev = iconPrev;
    this.leftContainer = leftContainer;
    this.rightContainer = rightContainer;
    this.dividerView = dividerView;
    this.controlsRoot = controlsRoot;
    this.titleText = titleText;
    this.contentFrame = contentFrame;
    this.scrollView = scrollView;
  }
}
