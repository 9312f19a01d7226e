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

/**
 * View references for the margin settings screen. All are final and assigned only in the
 * constructor.
 */
public abstract class ReaderMarginSettingsBinding extends ViewDataBinding {
  public final MaterialCardView cardOne;

  public final FrameLayout frameOne;

  public final LinearLayout linearOne;

  public final MaterialCardView cardTwo;

  public final MaterialCardView cardThree;

  public final FrameLayout frameTwo;

  public final AppCompatImageView imageOne;

  public final AppCompatImageView imageTwo;

  public final AppCompatImageView imageThree;

  public final AppCompatImageView imageFour;

  public final AppCompatImageView imageFive;

  public final AppCompatImageView imageSix;

  public final AppCompatImageView imageSeven;

  public final MaterialCardView cardFour;

  public final ScaleRuleView scaleRuler;

  public final NestedScrollView scrollContent;

  public final MaterialCardView cardFive;

  public final MaterialCardView cardSix;

  public final AppCompatTextView textOne;

  public final AppCompatTextView textTwo;

  public final AppCompatTextView textThree;

  public final AppCompatTextView textFour;

  public final AppCompatTextView textFive;

  public final AppCompatTextView textSix;

  public final AppCompatTextView textSeven;

  public final AppCompatTextView textEight;

  public final AppCompatTextView textNine;

  public final AppCompatTextView textTen;

  public final AppCompatTextView textEleven;

  public final AppCompatTextView textTwelve;

  public final AppCompatTextView textThirteen;

  public final AppCompatTextView textFourteen;

  public final AppCompatTextView textFifteen;

  public final AppCompatTextView textSixteen;

  /**
   * Callers must pass views in this exact parameter order. A mismatch would bind the wrong view or
   * fail a cast in the subclass.
   */
  protected ReaderMarginSettingsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialCardView cardOne, FrameLayout frameOne,
      LinearLayout linearOne, MaterialCardView cardTwo, MaterialCardView cardThree,
      FrameLayout frameTwo, AppCompatImageView imageOne, AppCompatImageView imageTwo,
      AppCompatImageView imageThree, AppCompatImageView imageFour,
      AppCompatImageView imageFive, AppCompatImageView imageSix,
      AppCompatImageView imageSeven, MaterialCardView cardFour, ScaleRuleView scaleRuler,
      NestedScrollView scrollContent, MaterialCardView cardFive, MaterialCardView cardSix,
      AppCompatTextView textOne, AppCompatTextView textTwo, AppCompatTextView textThree,
      AppCompatTextView textFour, AppCompatTextView textFive, AppCompatTextView textSix,
      AppCompatTextView textSeven, AppCompatTextView textEight, AppCompatTextView textNine,
      AppCompatTextView textTen, AppCompatTextView textEleven, AppCompatTextView textTwelve,
      AppCompatTextView textThirteen, AppCompatTextView textFourteen,
      AppCompatTextView textFifteen, AppCompatTextView textSixteen) {
    // The base class is initialised first. The field assignments that follow simply store the
    // passed views.
    super(_bindingComponent, _root, _localFieldCount);
    this.cardOne = cardOne;
    this.frameOne = frameOne;
    this.linearOne = linearOne;
    this.cardTwo = cardTwo;
    this.cardThree = cardThree;
    this.frameTwo = frameTwo;
    this.imageOne = imageOne;
    this.imageTwo = imageTwo;
    this.imageThree = imageThree;
    this.imageFour = imageFour;
    this.imageFive = imageFive;
    this.imageSix = imageSix;
    this.imageSeven = imageSeven;
    this.cardFour = cardFour;
    this.scaleRuler = scaleRuler;
    this.scrollContent = scrollContent;
    this.cardFive = cardFive;
    this.cardSix = cardSix;
    this.textOne = textOne;
    this.textTwo = textTwo;
    this.textThree = textThree;
    this.textFour = textFour;
    this.textFive = textFive;
    this.textSix = textSix;
    this.textSeven = textSeven;
    this.textEight = textEight;
    this.textNine = textNine;
    this.textTen = textTen;
    this.textEleven = textEleven;
    this.textTwelve = textTwelve;
    this.textThirteen = textThirteen;
    this.textFourteen = textFourteen;
    this.textFifteen = textFifteen;
    this.textSixteen = textSixteen;
  }
}
