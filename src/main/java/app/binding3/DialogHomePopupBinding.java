/*
 * Holds direct references to six views of a popup dialog layout. A subclass constructor hands them
 * in once, and the final fields never change.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;

/**
 * Databinding code to assign values to views
 */
public abstract class DialogHomePopupBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected DialogHomePopupBinding(Object bindingComponent, View root, int localFieldCount, MaterialButton confirmButton, LinearLayout container,
                                AppCompatImageView leftIcon, AppCompatImageView rightIcon, LinearLayout footer, AppCompatTextView label) {
        // The arguments are stored by position: confirmButton becomes btnGet, leftIcon becomes
        // ivClose and rightIcon becomes ivIcon. Callers must pass the views in this order.
        super(bindingComponent, root, localFieldCount);
        this.btnGet = confirmButton;
        this.container = container;
        this.ivClose = leftIcon;
        this.ivIcon = rightIcon;
        this.footer = footer;
        this.label = label;
    }

    // View fields
    public final com.google.android.material.button.MaterialButton btnGet;
    public final android.widget.LinearLayout container;
    public final androidx.appcompat.widget.AppCompatImageView ivClose;
    public final androidx.appcompat.widget.AppCompatImageView ivIcon;
    public final android.widget.LinearLayout footer;
    public final androidx.appcompat.widget.AppCompatTextView label;
}
