package app.binding3;

import android.view.View;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of dialog_web_import_leave_confirmation (the "leave the computer import?" dialog):
 * title, message and the cancel / leave actions. ConfirmDialogBinding is the generated subclass.
 */
public abstract class DialogWebImportLeaveConfirmationBinding extends ViewDataBinding {
    public final AppCompatTextView btnCancel;
    public final AppCompatTextView btnLeave;
    public final AppCompatTextView tvDialogMessage;
    public final AppCompatTextView tvDialogTitle;

    protected DialogWebImportLeaveConfirmationBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView btnCancel, AppCompatTextView btnLeave, AppCompatTextView tvDialogMessage,
            AppCompatTextView tvDialogTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCancel = btnCancel;
        this.btnLeave = btnLeave;
        this.tvDialogMessage = tvDialogMessage;
        this.tvDialogTitle = tvDialogTitle;
    }
}
