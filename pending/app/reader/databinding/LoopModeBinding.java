package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

/**
 * Binding for the loop mode panel: four cards (sentence, paragraph, chapter, off), each with its
 * own text and state icon.
 */
public abstract class LoopModeBinding extends ViewDataBinding {

  public final MaterialCardView cardChapter;

  public final MaterialCardView cardOff;

  public final MaterialCardView cardParagraph;

  public final MaterialCardView cardSentence;

  public final FrameLayout slideCloseLayout;

  public final AppCompatImageView loopBackIcon;

  public final AppCompatImageView fenviRiaIcon;

  public final AppCompatImageView offStateIcon;

  public final AppCompatImageView paragraphStateIcon;

  public final AppCompatImageView sentenceStateIcon;

  public final ConstraintLayout rootLayout;

  public final AppCompatTextView chapterText;

  public final AppCompatTextView offText;

  public final AppCompatTextView paragraphText;

  public final AppCompatTextView sentenceText;

  public final AppCompatTextView titleText;

  /**
   * Arguments are matched by position, and many share a type, so reordering parameters silently
   * swaps views of the same class.
   */
  protected LoopModeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView cardChapter, MaterialCardView cardOff, MaterialCardView cardParagraph,
      MaterialCardView cardSentence, FrameLayout slideCloseLayout, AppCompatImageView loopBackIcon,
      AppCompatImageView fenviRiaIcon, AppCompatImageView offStateIcon,
      AppCompatImageView paragraphStateIcon, AppCompatImageView sentenceStateIcon,
      ConstraintLayout rootLayout, AppCompatTextView chapterText, AppCompatTextView offText,
      AppCompatTextView paragraphText, AppCompatTextView sentenceText,
      AppCompatTextView titleText) {
    // The base constructor runs before the views are assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.cardChapter = cardChapter;
    this.cardOff = cardOff;
    this.cardParagraph = cardParagraph;
    this.cardSentence = cardSentence;
    this.slideCloseLayout = slideCloseLayout;
    this.loopBackIcon = loopBackIcon;
    this.fenviRiaIcon = fenviRiaIcon;
    this.offStateIcon = offStateIcon;
    this.paragraphStateIcon = paragraphStateIcon;
    this.sentenceStateIcon = sentenceStateIcon;
    this.rootLayout = rootLayout;
    this.chapterText = chapterText;
    this.offText = offText;
    this.paragraphText = paragraphText;
    this.sentenceText = sentenceText;
    this.titleText = titleText;
  }
}
