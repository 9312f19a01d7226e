package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.login.LoginViewModel;

/**
 * Holds the login screen views and its view model; a subclass supplies the binding logic.
 */
public abstract class LoginBinding extends ViewDataBinding {

    public final AppCompatCheckBox agreementCheckBox;

    public final FrameLayout emailContainer;

    public final AppCompatTextView errorView;

    public final MaterialButton primaryButton;

    public final AppCompatEditText inputField;

    public final MaterialButton secondaryButton;

    public final AppCompatImageView logoView;

    public final MaterialButton tertiaryButton;

    public final AppCompatTextView footerText;

    public final FrameLayout passwordContainer;

    public final MaterialButton submitButton;

    protected LoginViewModel viewModel;

    /**
     * Eleven views arrive in a fixed order; several share a type, so a reordered call would still
     * compile but swap views.
     */
    protected LoginBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatCheckBox agreementCheckBox,
            FrameLayout emailContainer, AppCompatTextView errorView, MaterialButton primaryButton, AppCompatEditText inputField,
            MaterialButton secondaryButton, AppCompatImageView logoView, MaterialButton tertiaryButton,
            AppCompatTextView footerText, FrameLayout passwordContainer, MaterialButton submitButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.agreementCheckBox=agreementCheckBox;
        this.emailContainer=emailContainer;
        this.errorView=errorView;
        this.primaryButton=primaryButton;
        this.inputField=inputField;
        this.secondaryButton=secondaryButton;
        this.logoView=logoView;
        this.tertiaryButton=tertiaryButton;
        this.footerText=footerText;
        this.passwordContainer=passwordContainer;
        this.submitButton=submitButton;
    }

}
