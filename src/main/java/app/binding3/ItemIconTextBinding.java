/*
 * Abstract holder for an item row with an icon, a container and a label. It holds no bindable
 * variable and only keeps the view references a subclass passes in.
 */
package app.binding3;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class ItemIconTextBinding extends ViewDataBinding {

	@NonNull
	public final ImageView icon;

	@NonNull
	public final LinearLayout container;

	@NonNull
	public final TextView label;

	protected ItemIconTextBinding(Object root, View view, int fieldId_, ImageView icon, LinearLayout container, TextView label) {
		super(root, view, fieldId_);
		this.icon = icon;
		this.container = container;
		this.label = label;
	}
}
