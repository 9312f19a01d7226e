/*
 * Abstract holder for a list item with a frame and a single text view. It also carries a bindable
 * RecordUiState that a subclass sets and reads when binding.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.search.state.SearchRecommendUiState;

public abstract class ItemFrameTextBinding extends ViewDataBinding {

	@NonNull
	public final FrameLayout frame;

	@NonNull
	public final AppCompatTextView text;

	@Bindable
	protected SearchRecommendUiState.RecordUiState mViewModel;

	protected ItemFrameTextBinding(Object root, View view, int fieldId_, FrameLayout frame, AppCompatTextView text) {
		super(root, view, fieldId_);
		this.frame = frame;
		this.text = text;
	}

    /**
     * Returns the last state a subclass stored, or null if none has been set.
     */
    @androidx.annotation.Nullable
    public SearchRecommendUiState.RecordUiState getViewModel() {
        return mViewModel;
    }
}
