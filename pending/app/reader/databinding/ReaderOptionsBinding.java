package app.reader.databinding;

import android.view.View;

/**
 * Holds the views of the reader options layout. The fields are assigned once in the constructor
 * and never reassigned.
 */
public abstract class ReaderOptionsBinding extends androidx.databinding.ViewDataBinding {

    public final android.widget.FrameLayout previewFrame;
    public final android.widget.LinearLayout rowMode;
    public final android.view.View separatorTop;
    public final android.widget.LinearLayout rowContainer;
    public final android.widget.LinearLayout rowFooter;
    public final android.widget.LinearLayout rowTopic;
    public final androidx.appcompat.widget.AppCompatImageView iconOne;
    public final androidx.appcompat.widget.AppCompatImageView iconTwo;
    public final androidx.appcompat.widget.AppCompatImageView iconThree;
    public final androidx.appcompat.widget.AppCompatImageView iconFour;
    public final androidx.appcompat.widget.AppCompatImageView iconBattery;
    public final android.widget.LinearLayout groupSix;
    public final android.widget.LinearLayout groupEight;
    public final android.widget.LinearLayout groupFive;
    public final android.widget.LinearLayout groupNine;
    public final android.widget.LinearLayout groupSeven;
    public final android.widget.LinearLayout groupTwo;
    public final android.widget.LinearLayout groupThree;
    public final android.widget.LinearLayout groupFour;
    public final android.widget.LinearLayout groupOne;
    public final android.widget.Switch toggleSwitch;
    public final androidx.appcompat.widget.AppCompatTextView labelTime;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatTextView labelOne;
    public final androidx.appcompat.widget.AppCompatTextView labelThree;
    public final androidx.appcompat.widget.AppCompatTextView labelFour;
    public final androidx.appcompat.widget.AppCompatTextView labelFive;
    public final androidx.appcompat.widget.AppCompatTextView labelPage;
    public final androidx.appcompat.widget.AppCompatTextView labelTwo;
    public final android.view.View separatorBottom;
    public final android.view.View separatorMiddle;

    /**
     * The parameter order differs from the field order. A subclass must pass the views
     * positionally in this parameter order, or fields of the same type get swapped without any
     * error.
     */
    protected ReaderOptionsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View separatorTop
        , android.widget.LinearLayout rowTopic
        , android.widget.LinearLayout rowMode
        , android.widget.LinearLayout rowContainer
        , android.widget.LinearLayout rowFooter
        , androidx.appcompat.widget.AppCompatTextView titleText
        , android.view.View separatorBottom
        , android.view.View separatorMiddle
        , android.widget.Switch toggleSwitch
        , android.widget.FrameLayout previewFrame
        , androidx.appcompat.widget.AppCompatImageView iconOne
        , androidx.appcompat.widget.AppCompatImageView iconTwo
        , androidx.appcompat.widget.AppCompatImageView iconThree
        , androidx.appcompat.widget.AppCompatImageView iconFour
        , android.widget.LinearLayout groupOne
        , android.widget.LinearLayout groupTwo
        , android.widget.LinearLayout groupThree
        , android.widget.LinearLayout groupFour
        , android.widget.LinearLayout groupFive
        , android.widget.LinearLayout groupSix
        , android.widget.LinearLayout groupSeven
        , android.widget.LinearLayout groupEight
        , android.widget.LinearLayout groupNine
        , androidx.appcompat.widget.AppCompatImageView iconBattery
        , androidx.appcompat.widget.AppCompatTextView labelTime
        , androidx.appcompat.widget.AppCompatTextView labelPage
        , androidx.appcompat.widget.AppCompatTextView labelOne
        , androidx.appcompat.widget.AppCompatTextView labelTwo
        , androidx.appcompat.widget.AppCompatTextView labelThree
        , androidx.appcompat.widget.AppCompatTextView labelFour
        , androidx.appcompat.widget.AppCompatTextView labelFive
    ) {
        // _localFieldCount is the number of observable fields a subclass registers.
        super(_bindingComponent, _root, _localFieldCount);
        this.previewFrame = previewFrame;
        this.rowMode = rowMode;
        this.separatorTop = separatorTop;
        this.rowContainer = rowContainer;
        this.rowFooter = rowFooter;
        this.rowTopic = rowTopic;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;
        this.iconFour = iconFour;
        this.iconBattery = iconBattery;
        this.groupSix = groupSix;
        this.groupEight = groupEight;
        this.groupFive = groupFive;
        this.groupNine = groupNine;
        this.groupSeven = groupSeven;
        this.groupTwo = groupTwo;
        this.groupThree = groupThree;
        this.groupFour = groupFour;
        this.groupOne = groupOne;
        this.toggleSwitch = toggleSwitch;
        this.labelTime = labelTime;
        this.titleText = titleText;
        this.labelOne = labelOne;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.labelFive = labelFive;
        this.labelPage = labelPage;
        this.labelTwo = labelTwo;
        this.separatorBottom = separatorBottom;
        this.separatorMiddle = separatorMiddle;
    }
}
