/*
 * Abstract holder for the login agreement dialog, with agree and cancel buttons and a content
 * text. Static helpers inflate the dialog layout into a new binding.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;

public abstract class LoginAgreementBinding extends ViewDataBinding {

	@NonNull
	public final MaterialButton agreeBtn;

	@NonNull
	public final AppCompatTextView contentText;

	@NonNull
	public final MaterialButton cancelBtn;

	protected LoginAgreementBinding(Object root, View view, int fieldId_, MaterialButton agreeButton, AppCompatTextView contentText, MaterialButton cancelButton) {
		super(root, view, fieldId_);
		this.agreeBtn = agreeButton;
		this.contentText = contentText;
		this.cancelBtn = cancelButton;
	}

	@NonNull
	public static LoginAgreementBinding inflate(LayoutInflater inflater) {
		// Delegates with the default DataBindingComponent, so the result matches calling the
		// two-argument overload with that component.
		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	@Deprecated
	public static LoginAgreementBinding inflate(LayoutInflater inflater, @Nullable Object component) {
		// Inflates with no parent and attachToRoot false, so the caller must attach the returned
		// root view itself.
		return ViewDataBinding.<LoginAgreementBinding>inflateInternal(inflater, R.layout.dialog_login_agreement, null, false, component);
	}
}
