/*
 * Abstract holder for one AppCompatTextView and a nullable TextSpec kept in the view model field;
 * no setter is declared here, so getViewModel returns what a subclass stores, or null.
 */
package app.binding3;

import android.view.View;

import app.image.source.TextSpec;

public abstract class StatusTextBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatTextView textView;
    @androidx.annotation.Nullable
    protected TextSpec mViewModel;

    protected StatusTextBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView textView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.textView = textView;
    }

    @androidx.annotation.Nullable
    public TextSpec getViewModel() {
        return mViewModel;
    }
}
