/*
 * Abstract view holder for a settings layout. It keeps six view references handed in by a concrete
 * subclass, plus a bindable ConfigViewModel that the subclass sets and then reads when binding and
 * when handling clicks.
 */
package app.binding3;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.config.ConfigViewModel;

public abstract class BaseConfigBinding extends ViewDataBinding {

	public final AppCompatImageView icon;

	public final AppCompatTextView title;

	@NonNull
	public final RelativeLayout container;

	@NonNull
	public final RelativeLayout content;

	@NonNull
	public final AppCompatImageView arrow;

	@NonNull
	public final AppCompatTextView summary;

	@Bindable
	protected ConfigViewModel mViewModel;

	/**
	 * The subclass casts each view out of its mapped bindings array and passes them in this order.
	 * fieldId_ is forwarded to ViewDataBinding as the number of observable slots the subclass
	 * needs.
	 */
	protected BaseConfigBinding(Object root, View view, int fieldId_, AppCompatImageView icon, AppCompatTextView title, RelativeLayout container, RelativeLayout content, AppCompatImageView arrow, AppCompatTextView summary) {
		super(root, view, fieldId_);
		this.icon = icon;
		this.title = title;
		this.container = container;
		this.content = content;
		this.arrow = arrow;
		this.summary = summary;
	}

    /**
     * Returns whatever the subclass setter last stored, or null before any model is set.
     */
    @androidx.annotation.Nullable
    public ConfigViewModel getViewModel() {
        return mViewModel;
    }
}
