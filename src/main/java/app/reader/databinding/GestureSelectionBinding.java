/*
 * Holds final references to the views of the fragment_gesture_selection layout: a header icon, a
 * title, four row containers with four labels, and two Switch views. Instances come only from
 * inflate, whose overloads reach inflateInternal with DataBindingUtil's default component. The
 * binding declares no variables and no observable state. Every label text, switch state and click
 * handler is therefore set by the code that inflated it.
 */
package app.reader.databinding;

import android.view.View;

import com.solviria.app.reader.R;

public abstract class GestureSelectionBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatTextView labelTwo;
    public final androidx.appcompat.widget.AppCompatTextView labelTitle;
    public final androidx.appcompat.widget.AppCompatTextView labelFour;
    public final androidx.appcompat.widget.AppCompatImageView iconHeader;
    public final android.widget.Switch switchOne;
    public final android.widget.Switch switchTwo;
    public final android.widget.LinearLayout rowFour;
    public final android.widget.LinearLayout rowThree;
    public final android.widget.LinearLayout rowTwo;
    public final android.widget.LinearLayout rowOne;
    public final androidx.appcompat.widget.AppCompatTextView labelOne;
    public final androidx.appcompat.widget.AppCompatTextView labelThree;

    /**
     * The parameter order is icon, rows one to four, both switches, the title, then labels one to
     * four, which differs from the field order. Each argument is stored by name, and rows and
     * labels share types. A subclass that swaps two rows or two labels still compiles but binds
     * the wrong view.
     */
    protected GestureSelectionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView iconHeader
        , android.widget.LinearLayout rowOne
        , android.widget.LinearLayout rowTwo
        , android.widget.LinearLayout rowThree
        , android.widget.LinearLayout rowFour
        , android.widget.Switch switchOne
        , android.widget.Switch switchTwo
        , androidx.appcompat.widget.AppCompatTextView labelTitle
        , androidx.appcompat.widget.AppCompatTextView labelOne
        , androidx.appcompat.widget.AppCompatTextView labelTwo
        , androidx.appcompat.widget.AppCompatTextView labelThree
        , androidx.appcompat.widget.AppCompatTextView labelFour
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labelTwo = labelTwo;
        this.labelTitle = labelTitle;
        this.labelFour = labelFour;
        this.iconHeader = iconHeader;
        this.switchOne = switchOne;
        this.switchTwo = switchTwo;
        this.rowFour = rowFour;
        this.rowThree = rowThree;
        this.rowTwo = rowTwo;
        this.rowOne = rowOne;
        this.labelOne = labelOne;
        this.labelThree = labelThree;
    }

    /**
     * Convenience entry that supplies the default component; the deprecated overload takes an
     * explicit one.
     */
    public static GestureSelectionBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GestureSelectionBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object component) {
        // inflateInternal is generic, so its result is taken as this class through type inference
        // without a check at this line; the layout must map to a subclass of this binding.
        return androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.fragment_gesture_selection,
            root, attachToRoot, component);
    }

}
