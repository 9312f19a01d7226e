/*
 * Holds final references to a dialog's two MaterialButtons and its title and message texts, which
 * are passed in once through the constructor.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;

/**
 * Databinding code to assign values to views
 */
public abstract class TwoButtonDialogBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected TwoButtonDialogBinding(Object bindingComponent, View root, int localFieldCount, MaterialButton positiveButton, MaterialButton negativeButton,
                                     AppCompatTextView titleText, AppCompatTextView messageText) {
        // The two buttons share a type, so only argument position separates positiveButton from
        // negativeButton.
        super(bindingComponent, root, localFieldCount);
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.titleText = titleText;
        this.messageText = messageText;
    }

    // View fields
    public final com.google.android.material.button.MaterialButton positiveButton;
    public final com.google.android.material.button.MaterialButton negativeButton;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatTextView messageText;
}
