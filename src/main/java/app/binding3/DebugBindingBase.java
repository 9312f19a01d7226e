/*
 * Abstract base for a debug settings screen binding. It holds final references to that layout's
 * buttons, switches, radio groups, input fields and text views, plus the protected DebugViewModel
 * variable. A subclass constructor locates the views and passes them in a fixed positional order
 * to the protected constructor, which stores each one in its field.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solviria.app.page.debug.DebugViewModel;

public abstract class DebugBindingBase extends ViewDataBinding {
    public final MaterialButton actionButton;
    public final MaterialButton cancelButton;
    public final TextInputEditText inputField;
    public final TextInputLayout inputLayout;
    public final LinearLayout ttsCustomLayout;
    public final MaterialButton confirmButton;
    public final LinearLayout footerContainer;
    public final MaterialButton resetButton;
    public final AppCompatTextView statusText;
    public final MaterialButton saveButton;
    public final RadioGroup engineRadioGroup;
    public final TextInputEditText secondInputField;
    public final AppCompatTextView titleView;
    public final RadioGroup envRadioGroup;
    public final SwitchCompat enableSwitch;
    public final SwitchCompat visibleSwitch;
    public final RadioGroup ttsServerRadioGroup;
    public final TextInputEditText thirdInputField;
    public final MaterialButton clearButton;
    /**
     * Left to subclasses to assign; until then getViewModel returns null.
     */
    protected DebugViewModel viewModel;
    public final MaterialButton testButton;
    public final SwitchCompat consoleSwitch;

    /**
     * Arguments are matched by position, not by name. Four of them land in fields with different
     * names: footerGroup goes to engineRadioGroup, modeGroup to envRadioGroup, formContainer to
     * ttsCustomLayout and optionGroup to ttsServerRadioGroup.
     */
    protected DebugBindingBase(Object bindingComponent, View root, int localFieldCount
        , AppCompatTextView titleView
        , MaterialButton actionButton
        , SwitchCompat enableSwitch
        , SwitchCompat visibleSwitch
        , RadioGroup footerGroup
        , RadioGroup modeGroup
        , TextInputEditText inputField
        , SwitchCompat consoleSwitch
        , MaterialButton cancelButton
        , MaterialButton saveButton
        , MaterialButton resetButton
        , MaterialButton clearButton
        , MaterialButton testButton
        , TextInputLayout inputLayout
        , TextInputEditText secondInputField
        , LinearLayout formContainer
        , TextInputEditText thirdInputField
        , MaterialButton confirmButton
        , AppCompatTextView statusText
        , LinearLayout footerContainer
        , RadioGroup optionGroup) {
        // localFieldCount is forwarded to ViewDataBinding, which sizes its table of observed
        // fields from it.
        super(bindingComponent, root, localFieldCount);
        this.titleView = titleView;
        this.actionButton = actionButton;
        this.enableSwitch = enableSwitch;
        this.visibleSwitch = visibleSwitch;
        this.engineRadioGroup = footerGroup;
        this.envRadioGroup = modeGroup;
        this.inputField = inputField;
        this.consoleSwitch = consoleSwitch;
        this.cancelButton = cancelButton;
        this.saveButton = saveButton;
        this.resetButton = resetButton;
        this.clearButton = clearButton;
        this.testButton = testButton;
        this.inputLayout = inputLayout;
        this.secondInputField = secondInputField;
        this.ttsCustomLayout = formContainer;
        this.thirdInputField = thirdInputField;
        this.confirmButton = confirmButton;
        this.statusText = statusText;
        this.footerContainer = footerContainer;
        this.ttsServerRadioGroup = optionGroup;
    }

    /**
     * Nullable because nothing in this class assigns viewModel, so callers must handle a binding
     * whose variable was never set.
     */
    @androidx.annotation.Nullable
    public DebugViewModel getViewModel() {
        return viewModel;
    }
}
