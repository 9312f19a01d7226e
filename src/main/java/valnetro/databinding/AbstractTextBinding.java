/*
 * Base for a binding whose only exposed view is one text view, stored once by the constructor; it
 * holds no model variable.
 */
package valnetro.databinding;

import android.view.View;

public abstract class AbstractTextBinding extends androidx.databinding.ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatTextView titleText;

    protected AbstractTextBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView titleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
    }
}
