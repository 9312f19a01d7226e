/*
 * Binds a settings screen to ConfigViewModel: it wires four rows to view-model actions and toggles
 * four views from a permission state held in a LiveData. Each trigger sets a bit in mDirtyFlags
 * (0x1 LiveData changed, 0x2 view model replaced, 0x4 full invalidation) and requests a rebind.
 * executeBindings later takes and clears those bits under the lock and runs only the blocks they
 * select. Clicks arrive in onItemClick with a case number and are forwarded to the current view
 * model, if there is one.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.solviria.app.R;
import com.solviria.app.page.config.ConfigViewModel;
import app.binding.click.IndexedClickListener;
import app.settings.permissions.ConfigUiState;
import app.ui.binding.ViewBindings;

public class ConfigBinding extends BaseConfigBinding implements IndexedClickListener.ClickCallback {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		// Views looked up by resource id fill slots 9 to 12 of the bindings array; the base fields
		// icon, title, arrow and summary are taken from these slots.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.id_night_mode_cast, 9);
		sViewsWithIds.put(R.id.id_night_mode_select, 10);
		sViewsWithIds.put(R.id.translation_settings_arrow, 11);
		sViewsWithIds.put(R.id.translation_settings_summary, 12);
	}

	// views
	@NonNull
	private final LinearLayout mRoot;
	@NonNull
	private final LinearLayout mNightModeRow;
	@NonNull
	private final AppCompatTextView mNightModeTitle;
	@NonNull
	private final AppCompatImageView mNightModeIcon;
	@NonNull
	private final LinearLayout mCastRow;
	@NonNull
	private final AppCompatTextView mTranslationTitle;
	@NonNull
	private final AppCompatImageView mTranslationArrow;
	// listeners
	@Nullable
	private final View.OnClickListener mCastClickListener;
	@Nullable
	private final View.OnClickListener mSelectClickListener;
	@Nullable
	private final View.OnClickListener mRowClickListener;
	@Nullable
	private final View.OnClickListener mSettingsClickListener;
	// runtime
	private long mDirtyFlags = -1L;

	public ConfigBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
	}

	private ConfigBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Passing 1 reserves one observable slot, which executeBindings fills with the permission
		// LiveData at index 0. Slots 1 and 2 become the base fields container and content.
		super(bindingComponent, root, 1
				, (AppCompatImageView) bindings[9]
				, (AppCompatTextView) bindings[10]
				, (RelativeLayout) bindings[1]
				, (RelativeLayout) bindings[2]
				, (AppCompatImageView) bindings[11]
				, (AppCompatTextView) bindings[12]
		);
		// Slot 0 is the root LinearLayout. Each captured view has its tag set to null once its
		// reference is held.
		this.mRoot = (LinearLayout) bindings[0];
		this.mRoot.setTag(null);
		this.mNightModeRow = (LinearLayout) bindings[3];
		this.mNightModeRow.setTag(null);
		this.mNightModeTitle = (AppCompatTextView) bindings[4];
		this.mNightModeTitle.setTag(null);
		this.mNightModeIcon = (AppCompatImageView) bindings[5];
		this.mNightModeIcon.setTag(null);
		this.mCastRow = (LinearLayout) bindings[6];
		this.mCastRow.setTag(null);
		this.mTranslationTitle = (AppCompatTextView) bindings[7];
		this.mTranslationTitle.setTag(null);
		this.mTranslationArrow = (AppCompatImageView) bindings[8];
		this.mTranslationArrow.setTag(null);
		this.container.setTag(null);
		this.content.setTag(null);
		setRootTag(root);
		// listeners
		mCastClickListener = new IndexedClickListener(this, 4);
		mSelectClickListener = new IndexedClickListener(this, 2);
		mRowClickListener = new IndexedClickListener(this, 3);
		mSettingsClickListener = new IndexedClickListener(this, 1);
		// invalidate target and rebind if needed.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// Assigns rather than ORs, so any pending bits are replaced by 0x4. Every block still
			// runs, because the value and visibility blocks test the 0x7 mask and the listener
			// block tests 0x4.
			mDirtyFlags = 0x4L;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId_) {
		// Only slot 0, the LiveData registered in executeBindings, is handled. Any other slot
		// returns false and schedules nothing.
		switch (localFieldId) {
			case 0:return onDataChanged((LiveData<ConfigUiState>) object, fieldId_);
		}
		return false;
	}

	private boolean onDataChanged(LiveData<ConfigUiState> DataRef, int fieldId_) {
		// A LiveData update arrives with field id 0; marking 0x1 and returning true makes the base
		// class schedule a rebind, while any other id leaves the flags alone.
		switch (fieldId_) {
			// any property of the observed data
			case 0: {
				synchronized (this) {
					mDirtyFlags |= 0x1L;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object object) {
		boolean variableSet = true;
		// Only variable id 22 is accepted; any other id returns false.
		if (22 == variableId) {
			setViewModel((ConfigViewModel) object);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	// callback impls
	@Override
	public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
		// Each case reads mViewModel once into a local and skips the action when no model is set.
		// A click before setViewModel, or after passing null, does nothing.
		switch (sourceId) {
			case 1: {
				final ConfigViewModel configViewModel = mViewModel;
				// configViewModel != null
				if (configViewModel != null) {
					configViewModel.openNightModeSettings();
				}
				break;
			}
			case 2: {
				final ConfigViewModel configViewModel = mViewModel;
				// configViewModel != null
				if (configViewModel != null) {
					configViewModel.openTranslationSettings();
				}
				break;
			}
			case 3: {
				final ConfigViewModel configViewModel = mViewModel;
				// configViewModel != null
				if (configViewModel != null) {
					configViewModel.onClickNotificationPermission();
				}
				break;
			}
			case 4: {
				final ConfigViewModel configViewModel = mViewModel;
				// configViewModel != null
				if (configViewModel != null) {
					configViewModel.onClickBatteryPermission();
				}
				break;
			}
		}
	}

	// Setters
	public void setViewModel(@Nullable ConfigViewModel ViewModel) {
		// A null model is allowed; the next pass then unregisters the LiveData and treats the
		// permission state as absent.
		this.mViewModel = ViewModel;
		synchronized (this) {
			mDirtyFlags |= 0x2L;
		}
		notifyPropertyChanged(22);
		super.requestRebind();
	}

	/**
	 * Executes the data binding logic
	 */
	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized (this) {
			// Copies and then zeroes the flags under the lock, so a change arriving while views
			// are being bound sets a fresh bit and triggers another pass.
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		// field member variables
		boolean nightMode = false;
		boolean battery = false;
		boolean translationSettings = false;
		boolean notification = false;
		final ConfigViewModel configViewModel = mViewModel;
		if ((0x7L & dirtyFlags) != 0) {
			LiveData<ConfigUiState> observableData = null;
			if (configViewModel != null) {
				// read configViewModel.getPermissionState()
				observableData = configViewModel.getPermissionStateLiveData();
			}
			// Runs on every pass that reads values, so replacing the view model moves observation
			// to the new LiveData and a null model drops it.
			updateLiveDataRegistration(0, observableData);
			// read configViewModel.getPermissionState().getValue()
			final ConfigUiState permissionStateValue = ((observableData != null) ? observableData.getValue() : null);
			// configViewModel.getPermissionState().getValue() != null
			if (permissionStateValue != null) {
				// With no model, no LiveData or no value yet, both battery and notification stay
				// false.
				battery = permissionStateValue.isBatteryOptimized();
				notification = permissionStateValue.isNotificationGranted();
			}
			// variable assignments
			nightMode = !notification;
			// Each pair of views is driven by opposite values: notification versus nightMode, and
			// battery versus translationSettings.
			translationSettings = !battery;
		}
		// Listeners are attached only on a full invalidation, because the listener objects never
		// change after construction.
		if ((dirtyFlags & 0x4L) != 0) {
			// Event.onClick
			ViewBindings.setClickListener(this.mNightModeRow, this.mRowClickListener);
			ViewBindings.setClickListener(this.mCastRow, this.mCastClickListener);
			ViewBindings.setClickListener(this.container, this.mSettingsClickListener);
			ViewBindings.setClickListener(this.content, this.mSelectClickListener);
		}
		// Example: a null state gives notification and battery both false, so mNightModeTitle and
		// mTranslationTitle are made visible while mNightModeIcon and mTranslationArrow are
		// hidden.
		if ((dirtyFlags & 0x7L) != 0) {
			// Attribute.visible
			ViewBindings.setVisible(this.mNightModeTitle, nightMode);
			ViewBindings.setVisible(this.mNightModeIcon, notification);
			ViewBindings.setVisible(this.mTranslationTitle, translationSettings);
			ViewBindings.setVisible(this.mTranslationArrow, battery);
		}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			// Reports pending work while any bit is set, including right after construction,
			// because invalidateAll leaves 0x4 set.
			if (mDirtyFlags != 0)
				return true;
		}
		return false;
	}
}
