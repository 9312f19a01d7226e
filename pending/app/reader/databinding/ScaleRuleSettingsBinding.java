package app.reader.databinding;

import android.view.View;

/**
 * Holds the views of the scale rule settings layout. There is no inflate or bind helper here, so
 * instances come only from a subclass.
 */
public abstract class ScaleRuleSettingsBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView iconRight;
    public final androidx.appcompat.widget.AppCompatImageView iconLeft;
    public final com.google.android.material.card.MaterialCardView cardThree;
    public final androidx.constraintlayout.widget.ConstraintLayout layoutOne;
    public final androidx.constraintlayout.widget.ConstraintLayout layoutTwo;
    public final com.google.android.material.card.MaterialCardView cardOne;
    public final com.google.android.material.card.MaterialCardView cardFive;
    public final com.google.android.material.card.MaterialCardView cardTwo;
    public final com.google.android.material.card.MaterialCardView cardFour;
    public final com.google.android.material.card.MaterialCardView cardSix;
    public final android.widget.FrameLayout frameContainer;
    public final com.solviria.app.reader.widget.ScaleRuleView scaleRule;
    public final android.widget.Switch toggleSwitch;
    public final androidx.appcompat.widget.AppCompatTextView valueOne;
    public final androidx.appcompat.widget.AppCompatTextView valueTwo;
    public final androidx.appcompat.widget.AppCompatTextView valueThree;
    public final androidx.appcompat.widget.AppCompatTextView labelThree;
    public final androidx.appcompat.widget.AppCompatTextView labelNine;
    public final androidx.appcompat.widget.AppCompatTextView labelFive;
    public final androidx.appcompat.widget.AppCompatTextView labelSix;
    public final androidx.appcompat.widget.AppCompatTextView labelFour;
    public final androidx.appcompat.widget.AppCompatTextView labelSeven;
    public final androidx.appcompat.widget.AppCompatTextView labelTen;
    public final androidx.appcompat.widget.AppCompatTextView labelOne;
    public final androidx.appcompat.widget.AppCompatTextView labelTwo;
    public final androidx.appcompat.widget.AppCompatTextView labelEight;

    /**
     * Six cards and many text labels share types. Argument order is the only thing that maps each
     * view to its field.
     */
    protected ScaleRuleSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.card.MaterialCardView cardOne
        , com.google.android.material.card.MaterialCardView cardTwo
        , com.google.android.material.card.MaterialCardView cardThree
        , com.google.android.material.card.MaterialCardView cardFour
        , com.google.android.material.card.MaterialCardView cardFive
        , com.google.android.material.card.MaterialCardView cardSix
        , android.widget.FrameLayout frameContainer
        , androidx.appcompat.widget.AppCompatImageView iconLeft
        , androidx.appcompat.widget.AppCompatImageView iconRight
        , androidx.constraintlayout.widget.ConstraintLayout layoutOne
        , com.solviria.app.reader.widget.ScaleRuleView scaleRule
        , androidx.constraintlayout.widget.ConstraintLayout layoutTwo
        , android.widget.Switch toggleSwitch
        , androidx.appcompat.widget.AppCompatTextView valueOne
        , androidx.appcompat.widget.AppCompatTextView valueTwo
        , androidx.appcompat.widget.AppCompatTextView valueThree
        , androidx.appcompat.widget.AppCompatTextView labelThree
        , androidx.appcompat.widget.AppCompatTextView labelNine
        , androidx.appcompat.widget.AppCompatTextView labelFive
        , androidx.appcompat.widget.AppCompatTextView labelSix
        , androidx.appcompat.widget.AppCompatTextView labelFour
        , androidx.appcompat.widget.AppCompatTextView labelSeven
        , androidx.appcompat.widget.AppCompatTextView labelTen
        , androidx.appcompat.widget.AppCompatTextView labelOne
        , androidx.appcompat.widget.AppCompatTextView labelTwo
        , androidx.appcompat.widget.AppCompatTextView labelEight
    ) {
        // _localFieldCount is the number of observable fields a subclass registers.
        super(_bindingComponent, _root, _localFieldCount);
        this.iconRight = iconRight;
        this.iconLeft = iconLeft;
        this.cardThree = cardThree;
        this.layoutOne = layoutOne;
        this.layoutTwo = layoutTwo;
        this.cardOne = cardOne;
        this.cardFive = cardFive;
        this.cardTwo = cardTwo;
        this.cardFour = cardFour;
        this.cardSix = cardSix;
        this.frameContainer = frameContainer;
        this.scaleRule = scaleRule;
        this.toggleSwitch = toggleSwitch;
        this.valueOne = valueOne;
        this.valueTwo = valueTwo;
        this.valueThree = valueThree;
        this.labelThree = labelThree;
        this.labelNine = labelNine;
        this.labelFive = labelFive;
        this.labelSix = labelSix;
        this.labelFour = labelFour;
        this.labelSeven = labelSeven;
        this.labelTen = labelTen;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelEight = labelEight;
    }

}
