/*
 * Abstract holder for a settings profile header with an avatar, a container and a name text. It
 * also carries a bindable SettingsViewModel that a subclass sets and reads when binding.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.page.setting.SettingsViewModel;

public abstract class SettingsProfileBinding extends ViewDataBinding {

	@NonNull
	public final ShapeableImageView avatar;

	@NonNull
	public final LinearLayout container;

	@NonNull
	public final AppCompatTextView nameText;

	@Bindable
	protected SettingsViewModel mViewModel;

	protected SettingsProfileBinding(Object root, View view, int fieldId_, ShapeableImageView avatar, LinearLayout container, AppCompatTextView nameText) {
		super(root, view, fieldId_);
		this.avatar = avatar;
		this.container = container;
		this.nameText = nameText;
	}

    /**
     * Returns the last model a subclass stored, or null if none has been set.
     */
    @androidx.annotation.Nullable
    public SettingsViewModel getViewModel() {
        return mViewModel;
    }
}
