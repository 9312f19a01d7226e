/*
 * Abstract holder for a grid item made of a card, a divider and a container. A bindable
 * HomeAllBookGroupUiState is supplied through a subclass.
 */
package app.binding3;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;

public abstract class ItemHomeAllBooksGroupGridBinding extends ViewDataBinding {

	@NonNull
	public final MaterialCardView card;

	public final View divider;

	@NonNull
	public final RelativeLayout container;

	@Bindable
	protected HomeAllBookGroupUiState mUiState;

	/**
	 * fieldId_ is forwarded to ViewDataBinding as the subclass's count of observable slots; the
	 * three views are stored as passed.
	 */
	protected ItemHomeAllBooksGroupGridBinding(Object root, View view, int fieldId_, MaterialCardView card, View divider, RelativeLayout container) {
		super(root, view, fieldId_);
		this.card = card;
		this.divider = divider;
		this.container = container;
	}

    /**
     * Returns the UI state last stored by a subclass setter, or null until one is set.
     */
    @androidx.annotation.Nullable
    public HomeAllBookGroupUiState getUiState() {
        return mUiState;
    }
}
