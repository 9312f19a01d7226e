/*
 * Binding for a two-button agreement dialog with a title and body text. It hands the four views
 * found by resource id to TwoButtonDialogBinding and binds no data, so its rebind cycle only sets
 * and clears one pending flag.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;

public class DialogAgreementBinding extends TwoButtonDialogBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Resource ids place the title, content, close and agree views in slots 1 to 4; slot 0
		// holds the root FrameLayout, giving the five slots passed to mapBindings.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.titleTv, 1);
		sViewsWithIds.put(R.id.contentTv, 2);
		sViewsWithIds.put(R.id.closeBtn, 3);
		sViewsWithIds.put(R.id.agreeBtn, 4);
	}

	// views
	@NonNull
	private final FrameLayout mRoot;
	// runtime
	private long mDirtyFlags = -1L;

	public DialogAgreementBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
	}

	private DialogAgreementBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Passing 0 reserves no observable slots. The agree and close buttons go before the
		// content and title text views, following the base constructor's parameter order.
		super(bindingComponent, root, 0
				, (MaterialButton) bindings[4]
				, (MaterialButton) bindings[3]
				, (AppCompatTextView) bindings[2]
				, (AppCompatTextView) bindings[1]
		);
		this.mRoot = (FrameLayout) bindings[0];
		this.mRoot.setTag(null);
		setRootTag(root);
		// invalidate target and rebind if needed.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// Bit 0x1 only marks a pass as pending; executeBindings clears it without touching any
			// view.
			mDirtyFlags = 0x1L;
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
		// Returns true for any variable id and stores nothing.
		return true;
	}

	/**
	 * Executes the data binding logic
	 */
	@Override
	protected void executeBindings() {
		synchronized (this) {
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
