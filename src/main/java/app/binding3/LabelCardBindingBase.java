/*
 * Holds a label card's card view and its text for a concrete binding to fill.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

public abstract class LabelCardBindingBase extends ViewDataBinding {

    public final MaterialCardView labelCardView;

    public final AppCompatTextView labelTv;

    protected LabelCardBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialCardView labelCardView, AppCompatTextView labelTv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labelCardView=labelCardView;
        this.labelTv=labelTv;
    }

}
