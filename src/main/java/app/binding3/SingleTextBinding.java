/*
 * Base binding exposing one text view, label, as a public final field set once in the constructor.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class SingleTextBinding extends ViewDataBinding {
    public final AppCompatTextView label;

    protected SingleTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
        AppCompatTextView label) {
        super(_bindingComponent, _root, _localFieldCount);
        this.label = label;
    }
}
