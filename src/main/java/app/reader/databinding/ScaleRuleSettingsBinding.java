/*
 * Holds final references to the views of one settings layout. There are five MaterialCardView
 * presets, named 30, 60, 120, 180 and Off, each paired with a number text view and a unit text
 * view. There are also a chapter-stop card with its icon and text, a ScaleRuleView, a Switch,
 * countdown and title texts, two ConstraintLayout containers and close and back controls. A
 * subclass constructor supplies each view once. The class declares no variables or observable
 * state, so selection highlighting, countdown text and switch state come from the code holding the
 * binding.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ScaleRuleSettingsBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView ivTimerBack;
    public final androidx.appcompat.widget.AppCompatImageView ivStopAfterChapter;
    /**
     * Each preset card has a matching Num and Unit text view further down; when a preset is added
     * or renamed, all three fields and the constructor parameters must change together.
     */
    public final com.google.android.material.card.MaterialCardView cardTimer30;
    public final androidx.constraintlayout.widget.ConstraintLayout layoutOne;
    public final androidx.constraintlayout.widget.ConstraintLayout timerPresets;
    public final com.google.android.material.card.MaterialCardView cardTimer120;
    public final com.google.android.material.card.MaterialCardView cardTimerOff;
    public final com.google.android.material.card.MaterialCardView cardTimer180;
    public final com.google.android.material.card.MaterialCardView cardTimer60;
    public final com.google.android.material.card.MaterialCardView chapterStopCard;
    public final android.widget.FrameLayout imgSlideClose;
    /**
     * The only custom view type in this binding; any scale behaviour lives in that widget, since
     * nothing here configures it.
     */
    public final com.solviria.app.reader.widget.ScaleRuleView scaleRuleView;
    /**
     * No listener or variable is attached to this Switch here, so its checked state and change
     * handling come from outside.
     */
    public final android.widget.Switch timerSwitch;
    public final androidx.appcompat.widget.AppCompatTextView tvStopAfterChapter;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer120Num;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer120Unit;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer180Num;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer180Unit;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer30Num;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer30Unit;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer60Num;
    public final androidx.appcompat.widget.AppCompatTextView tvTimer60Unit;
    /**
     * Only the text view is held; nothing in this class updates it, so a running countdown must be
     * written by the holder.
     */
    public final androidx.appcompat.widget.AppCompatTextView tvTimerCountdown;
    public final androidx.appcompat.widget.AppCompatTextView tvTimerOffNum;
    public final androidx.appcompat.widget.AppCompatTextView tvTimerOffUnit;
    public final androidx.appcompat.widget.AppCompatTextView tvTimerTitle;

    /**
     * Parameters run alphabetically by name, and digits sort as text. The cards therefore arrive
     * as cardTimer120, cardTimer180, cardTimer30, cardTimer60, cardTimerOff, and the text views as
     * tvTimer120Num through tvTimer60Unit. All cards share MaterialCardView, so a subclass that
     * passes them in 30, 60, 120, 180 order still compiles but binds each field to the wrong card.
     */
    protected ScaleRuleSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.card.MaterialCardView cardTimer120
        , com.google.android.material.card.MaterialCardView cardTimer180
        , com.google.android.material.card.MaterialCardView cardTimer30
        , com.google.android.material.card.MaterialCardView cardTimer60
        , com.google.android.material.card.MaterialCardView cardTimerOff
        , com.google.android.material.card.MaterialCardView chapterStopCard
        , android.widget.FrameLayout imgSlideClose
        , androidx.appcompat.widget.AppCompatImageView ivStopAfterChapter
        , androidx.appcompat.widget.AppCompatImageView ivTimerBack
        , androidx.constraintlayout.widget.ConstraintLayout layoutOne
        , com.solviria.app.reader.widget.ScaleRuleView scaleRuleView
        , androidx.constraintlayout.widget.ConstraintLayout timerPresets
        , android.widget.Switch timerSwitch
        , androidx.appcompat.widget.AppCompatTextView tvStopAfterChapter
        , androidx.appcompat.widget.AppCompatTextView tvTimer120Num
        , androidx.appcompat.widget.AppCompatTextView tvTimer120Unit
        , androidx.appcompat.widget.AppCompatTextView tvTimer180Num
        , androidx.appcompat.widget.AppCompatTextView tvTimer180Unit
        , androidx.appcompat.widget.AppCompatTextView tvTimer30Num
        , androidx.appcompat.widget.AppCompatTextView tvTimer30Unit
        , androidx.appcompat.widget.AppCompatTextView tvTimer60Num
        , androidx.appcompat.widget.AppCompatTextView tvTimer60Unit
        , androidx.appcompat.widget.AppCompatTextView tvTimerCountdown
        , androidx.appcompat.widget.AppCompatTextView tvTimerOffNum
        , androidx.appcompat.widget.AppCompatTextView tvTimerOffUnit
        , androidx.appcompat.widget.AppCompatTextView tvTimerTitle
    ) {
        // The base class keeps the binding component, the root view and the count of observable
        // local fields, none of which this class registers itself.
        super(_bindingComponent, _root, _localFieldCount);
        this.ivTimerBack = ivTimerBack;
        this.ivStopAfterChapter = ivStopAfterChapter;
        this.cardTimer30 = cardTimer30;
        this.layoutOne = layoutOne;
        this.timerPresets = timerPresets;
        this.cardTimer120 = cardTimer120;
        this.cardTimerOff = cardTimerOff;
        this.cardTimer180 = cardTimer180;
        this.cardTimer60 = cardTimer60;
        this.chapterStopCard = chapterStopCard;
        this.imgSlideClose = imgSlideClose;
        this.scaleRuleView = scaleRuleView;
        this.timerSwitch = timerSwitch;
        this.tvStopAfterChapter = tvStopAfterChapter;
        this.tvTimer120Num = tvTimer120Num;
        this.tvTimer120Unit = tvTimer120Unit;
        this.tvTimer180Num = tvTimer180Num;
        this.tvTimer180Unit = tvTimer180Unit;
        this.tvTimer30Num = tvTimer30Num;
        this.tvTimer30Unit = tvTimer30Unit;
        this.tvTimer60Num = tvTimer60Num;
        this.tvTimer60Unit = tvTimer60Unit;
        this.tvTimerCountdown = tvTimerCountdown;
        this.tvTimerOffNum = tvTimerOffNum;
        this.tvTimerOffUnit = tvTimerOffUnit;
        this.tvTimerTitle = tvTimerTitle;
    }

}
