/*
 * Abstract holder for a layout with a button, a progress bar, three text views and an image. It
 * only stores the view references a subclass constructor passes in and binds no data itself.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class ButtonProgressBinding extends ViewDataBinding {

	@NonNull
	public final MaterialButton btnUpdate;

	@NonNull
	public final AppCompatTextView title;

	@NonNull
	public final LinearLayout container;

	@NonNull
	public final ProgressBar progress;

	@NonNull
	public final AppCompatTextView subtitle;

	public final AppCompatImageView tvCancel;

	@NonNull
	public final AppCompatTextView message;

	/**
	 * Parameter names differ from field names: button is kept as btnUpdate and icon as tvCancel.
	 * Callers must therefore pass the views strictly in this positional order.
	 */
	protected ButtonProgressBinding(Object root, View view, int fieldId_, MaterialButton button, AppCompatTextView title, LinearLayout container, ProgressBar progress, AppCompatTextView subtitle, AppCompatImageView icon, AppCompatTextView message) {
		super(root, view, fieldId_);
		this.btnUpdate = button;
		this.title = title;
		this.container = container;
		this.progress = progress;
		this.subtitle = subtitle;
		this.tvCancel = icon;
		this.message = message;
	}
}
