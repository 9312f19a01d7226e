/*
 * Keeps the views of a text-entry dialog as public final fields: cancel and save buttons, a
 * content container, an edit text, a button row, and title and tips labels.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class EditTextDialogBinding extends ViewDataBinding {

    @NonNull
    public final MaterialButton btnCancel;

    @NonNull
    public final MaterialButton btnSave;

    @NonNull
    public final LinearLayout contentRoot;

    @NonNull
    public final AppCompatEditText etUsername;

    @NonNull
    public final LinearLayout llButtons;

    @NonNull
    public final AppCompatTextView tvTips;

    @NonNull
    public final AppCompatTextView tvTitle;

    protected EditTextDialogBinding(Object bindingComponent, View root, int fieldCount, MaterialButton btnCancel, MaterialButton btnSave, LinearLayout contentRoot, AppCompatEditText etUsername, LinearLayout llButtons, AppCompatTextView tvTips, AppCompatTextView tvTitle) {
        // Only stores references and does no null check, so the @NonNull promise holds only if the
        // caller passes real views; fieldCount goes straight to ViewDataBinding.
        super(bindingComponent, root, fieldCount);
        this.btnCancel = btnCancel;
        this.btnSave = btnSave;
        this.contentRoot = contentRoot;
        this.etUsername = etUsername;
        this.llButtons = llButtons;
        this.tvTips = tvTips;
        this.tvTitle = tvTitle;
    }

}
