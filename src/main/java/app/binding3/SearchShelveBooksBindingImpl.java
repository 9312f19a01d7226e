/*
 * Concrete binding for a shelf book search screen. It maps eleven views by resource id into the
 * base SearchShelveBooksBinding and accepts one view model variable. It applies no expressions, so
 * a rebind only clears the pending flag.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.page.search.shelve.SearchShelveBooksViewModel;

public class SearchShelveBooksBindingImpl extends SearchShelveBooksBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Slots 1 to 11 are filled by resource id and slot 0 is the root LinearLayout, making the
		// 12 slots passed to mapBindings.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.searchBooksCardView, 1);
		sViewsWithIds.put(R.id.searchBooksEt, 2);
		sViewsWithIds.put(R.id.searchBookClean, 3);
		sViewsWithIds.put(R.id.search_cancel, 4);
		sViewsWithIds.put(R.id.searchResultCountTv, 5);
		sViewsWithIds.put(R.id.searchRecyclerView, 6);
		sViewsWithIds.put(R.id.noSearchResultTv, 7);
		sViewsWithIds.put(R.id.searchHistoryBar, 8);
		sViewsWithIds.put(R.id.searchHistoryTitle, 9);
		sViewsWithIds.put(R.id.searchHistoryClean, 10);
		sViewsWithIds.put(R.id.searchHistoryRecyclerView, 11);
	}

	// views
	@NonNull
	private final LinearLayout mRoot;
	// runtime
	private long mDirtyFlags = -1L;

	public SearchShelveBooksBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
	}

	private SearchShelveBooksBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Passing 0 reserves no observable slots. Views go in the base constructor's parameter
		// order, not slot order; for example slot 7, the no-result text, is passed first.
		super(bindingComponent, root, 0
				, (AppCompatTextView) bindings[7]
				, (AppCompatImageView) bindings[3]
				, (MaterialCardView) bindings[1]
				, (ActionEditText) bindings[2]
				, (TextView) bindings[4]
				, (ConstraintLayout) bindings[8]
				, (AppCompatImageView) bindings[10]
				, (RecyclerView) bindings[11]
				, (AppCompatTextView) bindings[9]
				, (RecyclerView) bindings[6]
				, (AppCompatTextView) bindings[5]
		);
		this.mRoot = (LinearLayout) bindings[0];
		this.mRoot.setTag(null);
		setRootTag(root);
		// invalidate target and rebind if needed.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// A full invalidation sets 0x2, which is enough for hasPendingBindings to report true
			// until the next pass.
			mDirtyFlags = 0x2L;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId_) {
		// Nothing observable is registered, so every slot returns false and no field change
		// schedules a rebind.
		switch (localFieldId) {
			default:
				return false;
		}
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object object) {
		boolean variableSet = true;
		// Only variable id 62 is accepted and routed to setViewModel; any other id returns false.
		if (62 == variableId) {
			setViewModel((SearchShelveBooksViewModel) object);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	// Setters
	public void setViewModel(@Nullable SearchShelveBooksViewModel ViewModel) {
		// Only stores the reference in the inherited viewModel field; no flag is marked and no
		// rebind is requested.
		this.viewModel = ViewModel;
	}

	/**
	 * Executes the data binding logic
	 */
	@Override
	protected void executeBindings() {
		synchronized (this) {
			// Clears the flags and applies nothing to the views.
			mDirtyFlags = 0;
		}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			if (mDirtyFlags != 0)
				return true;
		}
		return false;
	}
}
