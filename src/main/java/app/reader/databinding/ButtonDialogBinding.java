/*
 * Holds typed references to a button dialog's views: two buttons, two layouts and two text views.
 * ButtonDialogBindingImpl finds the views and passes them in, so each argument it casts must match
 * the parameter's position here.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class ButtonDialogBinding extends ViewDataBinding {
    public final MaterialButton cancelButton;
    public final MaterialButton deleteButton;
    public final LinearLayout buttonLayout;
    public final LinearLayout rootLayout;
    public final AppCompatTextView descriptionText;
    public final AppCompatTextView titleText;

    protected ButtonDialogBinding(Object binding, View root, int fieldCount, MaterialButton cancelButton,
            MaterialButton deleteButton, LinearLayout buttonLayout, LinearLayout rootLayout,
            AppCompatTextView descriptionText, AppCompatTextView titleText) {
        // fieldCount is the number of observable fields the base class tracks; the subclass passes
        // 0.
        super(binding, root, fieldCount);
        this.cancelButton = cancelButton;
        this.deleteButton = deleteButton;
        this.buttonLayout = buttonLayout;
        this.rootLayout = rootLayout;
        this.descriptionText = descriptionText;
        this.titleText = titleText;
    }
}
