/*
 * Binds a web book source card to WebBookSourceUiState. While the preview is not ready a shimmer
 * placeholder is shown; once it is ready, the content layout appears with resolved title,
 * introduction and source name texts. setState marks bit 0x1 and invalidateAll sets bit 0x2;
 * executeBindings reads the state when either is set and attaches the root click listener only on
 * 0x2. A click on the root is forwarded to the current state's onClick.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.ui.binding.ViewBindings;
import app.webbook.detail.WebBookSourceUiState;

import io.supercharge.shimmerlayout.ShimmerLayout;

public class SourceSkeletonBinding extends ShimmerCardBinding implements IndexedClickListener.ClickCallback {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Slots 6 to 11 are filled by resource id. Slot 0 is the root ConstraintLayout, within the
		// 12 slots passed to mapBindings.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.sourceWebsiteCard, 6);
		sViewsWithIds.put(R.id.ivSourceWebsite, 7);
		sViewsWithIds.put(R.id.skeletonTitle, 8);
		sViewsWithIds.put(R.id.skeletonIntroductionFirstLine, 9);
		sViewsWithIds.put(R.id.skeletonIntroductionSecondLine, 10);
		sViewsWithIds.put(R.id.skeletonWebsiteIcon, 11);
	}

	// views
	@NonNull
	private final ConstraintLayout mRoot;
	// listeners
	@Nullable
	private final View.OnClickListener mClickCallback;
	// runtime
	private long mDirtyFlags = -1L;

	public SourceSkeletonBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
	}

	private SourceSkeletonBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Passing 0 reserves no observable slots. The casts follow the base constructor's
		// parameter order, so slot 7, the website image, comes first.
		super(bindingComponent, root, 0
				, (AppCompatImageView) bindings[7]
				, (View) bindings[9]
				, (View) bindings[10]
				, (View) bindings[8]
				, (MaterialCardView) bindings[11]
				, (ConstraintLayout) bindings[1]
				, (ShimmerLayout) bindings[5]
				, (MaterialCardView) bindings[6]
				, (AppCompatTextView) bindings[2]
				, (AppCompatTextView) bindings[3]
				, (AppCompatTextView) bindings[4]
		);
		this.mRoot = (ConstraintLayout) bindings[0];
		this.mRoot.setTag(null);
		this.contentLayout.setTag(null);
		this.shimmerLayout.setTag(null);
		this.titleText.setTag(null);
		this.subtitleText.setTag(null);
		this.footerText.setTag(null);
		setRootTag(root);
		// listeners
		mClickCallback = new IndexedClickListener(this, 1);
		// invalidate target and rebind if needed.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// Only 0x2 is set, yet every block runs, because the state and view blocks test the
			// 0x3 mask.
			mDirtyFlags = 0x2L;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId_) {
		switch (localFieldId) {
			default:
				return false;
		}
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object object) {
		boolean variableSet = true;
		// Only variable id 68 is accepted and routed to setState; other ids return false.
		if (68 == variableId) {
			setState((WebBookSourceUiState) object);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	// callback impls
	@Override
	public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
		// Only one listener exists, so sourceId is not checked. The state is read once, and a
		// click with no state set does nothing.
		final WebBookSourceUiState menuItemUiState = state;
		// state != null
		if (menuItemUiState != null) {
			menuItemUiState.onClick();
		}
	}

	// Setters
	@Override
	public void setState(@Nullable WebBookSourceUiState State) {
		// null is accepted; the next pass then leaves previewReady false and shows the skeleton.
		this.state = State;
		synchronized (this) {
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(68);
		super.requestRebind();
	}

	/**
	 * Executes the data binding logic
	 */
	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized (this) {
			// Copies and zeroes the flags under the lock, so a setState arriving mid-pass marks a
			// new bit and triggers another pass.
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		// field member variables
		boolean showPreviewContent = false;
		boolean previewReady = false;
		boolean showIntroduction = false;
		boolean showPreviewSkeleton = false;
		TextSpec component3 = null;
		TextSpec component4 = null;
		TextSpec component1 = null;
		CharSequence charSequence3 = null;
		CharSequence charSequence2 = null;
		CharSequence charSequence1 = null;
		final WebBookSourceUiState menuItemUiState = state;
		// Example: a null state leaves previewReady false, so the shimmer is shown, the content
		// layout, title and introduction are hidden, and all three texts are set to null.
		if ((0x3L & dirtyFlags) != 0) {
			if (menuItemUiState != null) {
				showPreviewContent = menuItemUiState.getShowPreviewContent();
				previewReady = menuItemUiState.getPreviewReady();
				component3 = menuItemUiState.getSourceName();
				component4 = menuItemUiState.getIntroduction();
				component1 = menuItemUiState.getTitle();
				showIntroduction = menuItemUiState.getShowIntroduction();
			}
			// variable assignments
			showPreviewSkeleton = !previewReady;
			// Each TextSpec is resolved against the root view's context; a missing spec leaves its
			// text null.
			if (component3 != null) {
				charSequence3 = component3.resolve(getRoot().getContext());
			}
			if (component4 != null) {
				charSequence2 = component4.resolve(getRoot().getContext());
			}
			if (component1 != null) {
				charSequence1 = component1.resolve(getRoot().getContext());
			}
		}
		// The root listener is attached only on a full invalidation, since mClickCallback never
		// changes after construction.
		if ((dirtyFlags & 0x2L) != 0) {
			// Event.onClick
			ViewBindings.setClickListener(this.mRoot, this.mClickCallback);
		}
		// contentLayout follows previewReady and shimmerLayout its negation. footerText receives
		// text but has no visibility binding here.
		if ((dirtyFlags & 0x3L) != 0) {
			// Attribute.visible
			ViewBindings.setVisible(this.contentLayout, previewReady);
			ViewBindings.setVisible(this.shimmerLayout, showPreviewSkeleton);
			// Attribute.text
			androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, charSequence1);
			// Attribute.visible
			ViewBindings.setVisible(this.titleText, showPreviewContent);
			// Attribute.text
			androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, charSequence2);
			// Attribute.visible
			ViewBindings.setVisible(this.subtitleText, showIntroduction);
			// Attribute.text
			androidx.databinding.adapters.TextViewBindingAdapter.setText(this.footerText, charSequence3);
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
