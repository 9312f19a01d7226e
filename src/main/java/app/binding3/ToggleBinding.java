/*
 * Holds an icon and a text view by final reference, plus a nullable Boolean state. setChecked is
 * left to subclasses, and getState returns the protected field.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Databinding code to assign values to views
 */
public abstract class ToggleBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected ToggleBinding(Object bindingComponent, View root, int localFieldCount, AppCompatImageView iconView, AppCompatTextView textView) {
        super(bindingComponent, root, localFieldCount);
        this.iconView = iconView;
        this.textView = textView;
    }

    // View fields
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final androidx.appcompat.widget.AppCompatTextView textView;

    // Accessor fields
    protected java.lang.Boolean state;

    // Accessor method declarations
    public abstract void setChecked(@Nullable java.lang.Boolean state);

    /**
     * The result may be null as well as true or false, so unboxing it directly to a boolean would
     * throw on null.
     */
    @androidx.annotation.Nullable
    public java.lang.Boolean getState() {
        return state;
    }
}
