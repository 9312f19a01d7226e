/*
 * Holds the views of a settings panel: two switch rows, three labels, and confirm, left and right
 * buttons. A subclass passes them in constructor parameter order, which differs from the field
 * order, and each is stored once in a final field. There is no variable or observable state.
 */
package app.binding3;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public abstract class SettingsBinding extends androidx.databinding.ViewDataBinding {
    public final Button confirmButton;
    public final LinearLayout firstSettingLayout;
    public final SwitchCompat firstSwitch;
    public final TextView firstLabel;
    public final TextView thirdLabel;
    public final Button leftButton;
    public final Button rightButton;
    public final LinearLayout secondSettingLayout;
    public final TextView secondLabel;
    public final SwitchCompat secondSwitch;
    protected SettingsBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,android.widget.Button confirmButton
        ,android.widget.LinearLayout firstSettingLayout
        ,android.widget.LinearLayout secondSettingLayout
        ,android.widget.TextView firstLabel
        ,androidx.appcompat.widget.SwitchCompat firstSwitch
        ,android.widget.TextView secondLabel
        ,androidx.appcompat.widget.SwitchCompat secondSwitch
        ,android.widget.TextView thirdLabel
        ,android.widget.Button leftButton
        ,android.widget.Button rightButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        // Each parameter is assigned to the field of the same name. If a subclass reordered its
        // arguments, views of the same type, such as the three Buttons or the two SwitchCompats,
        // would be swapped with no type error.
        this.confirmButton = confirmButton;
        this.firstSettingLayout = firstSettingLayout;
        this.secondSettingLayout = secondSettingLayout;
        this.firstLabel = firstLabel;
        this.firstSwitch = firstSwitch;
        this.secondLabel = secondLabel;
        this.secondSwitch = secondSwitch;
        this.thirdLabel = thirdLabel;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }
}
