package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

/**
 * Base binding for a dialog with a titled text input, a hint, and confirm and cancel buttons.
 */
public abstract class EditTextDialogBinding extends ViewDataBinding {

    @NonNull
    public final MaterialButton confirmButton;

    @NonNull
    public final MaterialButton cancelButton;

    @NonNull
    public final LinearLayout buttonLayout;

    @NonNull
    public final AppCompatEditText inputText;

    @NonNull
    public final LinearLayout inputLayout;

    @NonNull
    public final AppCompatTextView titleText;

    @NonNull
    public final AppCompatTextView hintText;

    /**
     * Views are stored as given, so each must be the non-null instance from the inflated layout.
     */
    protected EditTextDialogBinding(Object bindingComponent, View root, int fieldCount, MaterialButton confirmButton, MaterialButton cancelButton, LinearLayout buttonLayout, AppCompatEditText inputText, LinearLayout inputLayout, AppCompatTextView titleText, AppCompatTextView hintText) {
        super(bindingComponent, root, fieldCount);
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.buttonLayout = buttonLayout;
        this.inputText = inputText;
        this.inputLayout = inputLayout;
        this.titleText = titleText;
        this.hintText = hintText;
    }

}
