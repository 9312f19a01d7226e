/*
 * Abstract holder for a search recommendation panel: a card wrapping a RecyclerView. It also
 * carries a bindable SearchRecommendViewModel that a subclass sets and reads.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.search.normal.fragment.recommend.SearchRecommendViewModel;

public abstract class SearchRecommendBinding extends ViewDataBinding {

	@NonNull
	public final MaterialCardView card;

	@NonNull
	public final RecyclerView searchRecommendRecyclerView;

	@Bindable
	protected SearchRecommendViewModel mViewModel;

	/**
	 * The recyclerView argument is stored as searchRecommendRecyclerView, and fieldId_ is
	 * forwarded to ViewDataBinding unchanged.
	 */
	protected SearchRecommendBinding(Object root, View view, int fieldId_, MaterialCardView card, RecyclerView recyclerView) {
		super(root, view, fieldId_);
		this.card = card;
		this.searchRecommendRecyclerView = recyclerView;
	}

    /**
     * Returns the last model a subclass stored, or null before one is set.
     */
    @androidx.annotation.Nullable
    public SearchRecommendViewModel getViewModel() {
        return mViewModel;
    }
}
