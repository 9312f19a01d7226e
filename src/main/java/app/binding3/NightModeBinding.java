/*
 * Abstract holder for a night mode settings layout and a nullable NightModeViewModel. The layout
 * has a title, an automatic row, a manual row, light and dark radio buttons inside a radio group,
 * and a switch. The constructor stores the seven views in argument order. No setter is declared
 * here, so getViewModel returns whatever a subclass stores, or null.
 */
package app.binding3;

import android.view.View;

public abstract class NightModeBinding extends androidx.databinding.ViewDataBinding {

    public final android.widget.TextView titleText;
    public final android.widget.LinearLayout autoRow;
    public final android.widget.LinearLayout manualRow;
    public final android.widget.RadioButton lightRadio;
    public final android.widget.RadioButton darkRadio;
    public final android.widget.RadioGroup modeGroup;
    public final android.widget.Switch toggleSwitch;
    @androidx.annotation.Nullable
    protected com.solviria.app.page.config.NightModeViewModel mViewModel;

    protected NightModeBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView titleText
        , android.widget.LinearLayout autoRow
        , android.widget.LinearLayout manualRow
        , android.widget.RadioButton lightRadio
        , android.widget.RadioButton darkRadio
        , android.widget.RadioGroup modeGroup
        , android.widget.Switch toggleSwitch
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.autoRow = autoRow;
        this.manualRow = manualRow;
        this.lightRadio = lightRadio;
        this.darkRadio = darkRadio;
        this.modeGroup = modeGroup;
        this.toggleSwitch = toggleSwitch;
    }

    @androidx.annotation.Nullable
    public com.solviria.app.page.config.NightModeViewModel getViewModel() {
        return mViewModel;
    }
}
