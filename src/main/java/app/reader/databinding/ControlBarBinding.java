/*
 * Holds the views of a control bar layout as public final fields: three image buttons, a material
 * confirm button, three divider views and a label, all fixed at construction and never reassigned.
 * The item field is left for subclasses to store a ConversationItemUiState for their bindings.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import conversation.uistate.ConversationItemUiState;

public abstract class ControlBarBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatImageButton backButton;

    @NonNull
    public final AppCompatImageButton menuButton;

    @NonNull
    public final MaterialButton confirmButton;

    @NonNull
    public final AppCompatImageButton closeButton;

    @NonNull
    public final View dividerTop;

    @NonNull
    public final View dividerMiddle;

    @NonNull
    public final View dividerBottom;

    @NonNull
    public final AppCompatTextView labelText;

    /**
     * Not assigned in this class, so it stays null until a subclass sets it.
     */
    protected ConversationItemUiState item;

    protected ControlBarBinding(Object bindingComponent, View root, int fieldCount, AppCompatImageButton backButton, AppCompatImageButton menuButton, MaterialButton confirmButton, AppCompatImageButton closeButton, View dividerTop, View dividerMiddle, View dividerBottom, AppCompatTextView labelText) {
        // fieldCount is forwarded unchanged and sets how many observable fields the base binding
        // can track.
        super(bindingComponent, root, fieldCount);
        this.backButton = backButton;
        this.menuButton = menuButton;
        this.confirmButton = confirmButton;
        this.closeButton = closeButton;
        this.dividerTop = dividerTop;
        this.dividerMiddle = dividerMiddle;
        this.dividerBottom = dividerBottom;
        this.labelText = labelText;
    }

}
