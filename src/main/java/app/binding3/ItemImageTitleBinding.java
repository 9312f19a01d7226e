/*
 * Abstract holder for a row with an image and a title. The constructor's icon argument is stored
 * as arrowIv, and no bindable variable is held.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class ItemImageTitleBinding extends ViewDataBinding {

	public final AppCompatImageView arrowIv;

	@NonNull
	public final AppCompatTextView title;

	protected ItemImageTitleBinding(Object root, View view, int fieldId_, AppCompatImageView icon, AppCompatTextView title) {
		super(root, view, fieldId_);
		this.arrowIv = icon;
		this.title = title;
	}
}
