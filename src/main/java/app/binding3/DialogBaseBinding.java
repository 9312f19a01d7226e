/*
 * Abstract holder for the five views of a dialog layout: an icon, a message text, a confirm
 * button, a cancel button and a title. The constructor forwards the root and local field count to
 * the base class and stores each view as given. No variables or rebinding logic are declared, so a
 * subclass supplies both.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class DialogBaseBinding extends ViewDataBinding {

    // views
    public final AppCompatImageView iconView;
    public final AppCompatTextView textView;
    public final MaterialButton confirmButton;
    public final MaterialButton cancelButton;
    public final AppCompatTextView titleView;

    /**
     * Views are taken by position in the order icon, text, confirm, cancel, title. A caller that
     * passes them in another order fills the wrong fields.
     */
    protected DialogBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
                ,AppCompatImageView iconView
                ,AppCompatTextView textView
                ,MaterialButton confirmButton
                ,MaterialButton cancelButton
                ,AppCompatTextView titleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.textView = textView;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.titleView = titleView;
    }
}
