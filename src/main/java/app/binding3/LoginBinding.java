/*
 * Declares the login screen's views for a subclass to supply: an agreement checkbox and texts, an
 * email field and its clear area, a logo, and a set of buttons. It also holds the LoginViewModel
 * bound to them.
 */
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

public abstract class LoginBinding extends ViewDataBinding {

    public final AppCompatCheckBox cbUserAgreement;

    public final FrameLayout clearEditLayout;

    public final AppCompatTextView cnUserAgreement;

    public final MaterialButton continueBtn;

    public final AppCompatEditText emailAddressEt;

    public final MaterialButton googleLoginBtn;

    public final AppCompatImageView logoView;

    public final MaterialButton phoneLoginBtn;

    public final AppCompatTextView userAgreement;

    public final FrameLayout userAgreementContainer;

    public final MaterialButton wechatLoginBtn;

    /**
     * Null until a subclass stores a model, so getViewModel can return null.
     */
    protected LoginViewModel viewModel;

    /**
     * Stored by position, not by name: agreementCheckBox becomes cbUserAgreement, emailContainer
     * becomes clearEditLayout, errorView becomes cnUserAgreement and passwordContainer becomes
     * userAgreementContainer, so callers must pass views in the field order.
     */
    protected LoginBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatCheckBox agreementCheckBox,
            FrameLayout emailContainer, AppCompatTextView errorView, MaterialButton primaryButton, AppCompatEditText inputField,
            MaterialButton secondaryButton, AppCompatImageView logoView, MaterialButton tertiaryButton,
            AppCompatTextView footerText, FrameLayout passwordContainer, MaterialButton submitButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cbUserAgreement=agreementCheckBox;
        this.clearEditLayout=emailContainer;
        this.cnUserAgreement=errorView;
        this.continueBtn=primaryButton;
        this.emailAddressEt=inputField;
        this.googleLoginBtn=secondaryButton;
        this.logoView=logoView;
        this.phoneLoginBtn=tertiaryButton;
        this.userAgreement=footerText;
        this.userAgreementContainer=passwordContainer;
        this.wechatLoginBtn=submitButton;
    }


    @androidx.annotation.Nullable
    public LoginViewModel getViewModel() {
        return viewModel;
    }
}
