/*
 * Binding for a popup dialog with an icon, a close button, description text and a button row. It
 * hands the six views found by resource id to DialogHomePopupBinding and binds no data, so its
 * rebind cycle only sets and clears a single pending flag.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;

public class DialogDescriptionBinding extends DialogHomePopupBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Slots 1 to 6 are filled by resource id. Slot 0 is the root FrameLayout, whose tag is
		// cleared after capture, for seven slots in all.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.content_root, 1);
		sViewsWithIds.put(R.id.iv_icon, 2);
		sViewsWithIds.put(R.id.iv_close, 3);
		sViewsWithIds.put(R.id.tv_desc, 4);
		sViewsWithIds.put(R.id.llButtons, 5);
		sViewsWithIds.put(R.id.btn_get, 6);
	}

	// views
	@NonNull
	private final FrameLayout mRoot;
	// runtime
	private long mDirtyFlags = -1L;

	public DialogDescriptionBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
	}

	private DialogDescriptionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Passing 0 reserves no observable slots. Views go in the base constructor's order rather
		// than slot order, starting with the button from slot 6 and the content root from slot 1.
		super(bindingComponent, root, 0
				, (MaterialButton) bindings[6]
				, (LinearLayout) bindings[1]
				, (AppCompatImageView) bindings[3]
				, (AppCompatImageView) bindings[2]
				, (LinearLayout) bindings[5]
				, (AppCompatTextView) bindings[4]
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
			// Bit 0x1 marks a pass as pending, so hasPendingBindings returns true until
			// executeBindings clears it.
			mDirtyFlags = 0x1L;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId_) {
		// No observable fields are registered, so every slot returns false and no field change
		// schedules a rebind.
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
