/*
 * Holds the views of a loop mode panel: a close area, a back icon and a title, then four option
 * cards for sentence, paragraph, chapter and off, each with its own label and state icon. The
 * class only stores references. A subclass maps the inflated tree and passes the views in
 * constructor order, which is alphabetical by field name. A slot passed to the wrong parameter
 * would pair a card with the wrong label or state icon.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

public abstract class LoopModeBinding extends ViewDataBinding {

  /**
   * Each option has three fields matched by name: cardLoopX, tvLoopX and ivLoopXState for X in
   * Sentence, Paragraph, Chapter and Off.
   */
  public final MaterialCardView cardLoopChapter;

  public final MaterialCardView cardLoopOff;

  public final MaterialCardView cardLoopParagraph;

  public final MaterialCardView cardLoopSentence;

  /**
   * Typed as a FrameLayout, not an image view, so the close control is a container.
   */
  public final FrameLayout imgSlideClose;

  public final AppCompatImageView ivLoopBack;

  public final AppCompatImageView ivLoopChapterState;

  public final AppCompatImageView ivLoopOffState;

  public final AppCompatImageView ivLoopParagraphState;

  public final AppCompatImageView ivLoopSentenceState;

  /**
   * The layout root. The subclass fills it from slot 0 and clears its tag.
   */
  public final ConstraintLayout rootLayout;

  public final AppCompatTextView tvLoopChapter;

  public final AppCompatTextView tvLoopOff;

  public final AppCompatTextView tvLoopParagraph;

  public final AppCompatTextView tvLoopSentence;

  public final AppCompatTextView tvLoopTitle;

  /**
   * Takes sixteen views in alphabetical order, plus the root and a local field count of 0 from the
   * subclass, because nothing is observed.
   */
  protected LoopModeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView cardLoopChapter, MaterialCardView cardLoopOff, MaterialCardView cardLoopParagraph,
      MaterialCardView cardLoopSentence, FrameLayout imgSlideClose, AppCompatImageView ivLoopBack,
      AppCompatImageView ivLoopChapterState, AppCompatImageView ivLoopOffState,
      AppCompatImageView ivLoopParagraphState, AppCompatImageView ivLoopSentenceState,
      ConstraintLayout rootLayout, AppCompatTextView tvLoopChapter, AppCompatTextView tvLoopOff,
      AppCompatTextView tvLoopParagraph, AppCompatTextView tvLoopSentence,
      AppCompatTextView tvLoopTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardLoopChapter = cardLoopChapter;
    this.cardLoopOff = cardLoopOff;
    this.cardLoopParagraph = cardLoopParagraph;
    this.cardLoopSentence = cardLoopSentence;
    this.imgSlideClose = imgSlideClose;
    this.ivLoopBack = ivLoopBack;
    this.ivLoopChapterState = ivLoopChapterState;
    this.ivLoopOffState = ivLoopOffState;
    this.ivLoopParagraphState = ivLoopParagraphState;
    this.ivLoopSentenceState = ivLoopSentenceState;
    this.rootLayout = rootLayout;
    this.tvLoopChapter = tvLoopChapter;
    this.tvLoopOff = tvLoopOff;
    this.tvLoopParagraph = tvLoopParagraph;
    this.tvLoopSentence = tvLoopSentence;
    this.tvLoopTitle = tvLoopTitle;
  }
}
