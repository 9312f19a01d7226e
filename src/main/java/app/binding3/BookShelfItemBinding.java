/*
 * Binds a row of action controls to a HomeViewModel. Ten LiveData booleans from the view model
 * decide which rows are visible, whether each icon and label shows its normal or dimmed look, and
 * the text of the pin and rename labels. setViewModel, invalidateAll and the LiveData observers
 * only set bits in dirtyFlags and request a rebind. executeBindings then snapshots and clears
 * those bits, reads and re-registers only the LiveData the bits point to, and writes only the
 * affected views. Taps go through IndexedClickListener instances, each with its own index, and
 * onItemClick turns that index into a view-model call; without a view model, every value unboxes
 * to false and taps do nothing.
 */
package app.binding3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import app.binding.click.IndexedClickListener;
import app.binding.click.IndexedClickListener.ClickCallback;
import com.solviria.app.page.home.HomeViewModel;
import app.ui.binding.ViewBindings;

public class BookShelfItemBinding extends HomeLinearBaseBinding implements ClickCallback {

	/**
	 * The layout has no included layouts. sViewIds lets mapBindings find the ll_row_one view by
	 * its id and put it in slot 25 of the bindings array.
	 */
	private static final ViewDataBinding.IncludedLayouts sIncludes;
	private static final SparseIntArray sViewIds;

	/**
	 * Bits 0 to 9 mark a changed LiveData by its local field id, 0x400 marks a new view model and
	 * 0x800 a full rebind. The starting -1 is replaced by 0x800 when the constructor calls
	 * invalidateAll. Bits above 0x800 are only ever set on the local copy inside executeBindings.
	 */
	private long dirtyFlags = -1L;
	private final ConstraintLayout rootLayout;
	private final LinearLayout rowFirst;
	private final LinearLayout rowSecond;
	private final AppCompatImageView shareIcon;
	private final AppCompatTextView shareLabel;
	private final LinearLayout rowThird;
	private final AppCompatImageView groupIcon;
	private final AppCompatTextView groupLabel;
	private final LinearLayout rowFourth;
	private final AppCompatImageView deleteIcon;
	private final AppCompatTextView deleteLabel;
	private final LinearLayout rowFifth;
	private final AppCompatImageView pinIcon;
	private final AppCompatImageView shareIconDisabled;
	private final AppCompatTextView shareText;
	private final LinearLayout rowSixth;
	private final AppCompatImageView deleteIconAlt;
	private final AppCompatTextView deleteText;
	private final AppCompatTextView pinLabel;
	private final LinearLayout rowSeventh;
	private final AppCompatImageView infoIcon;
	private final AppCompatTextView renameLabel;
	private final LinearLayout rowEighth;
	private final AppCompatImageView coverIcon;
	private final AppCompatTextView coverLabel;
	/**
	 * Each listener calls back into onItemClick with the index it was built with. Field order does
	 * not follow index order; for example, secondClickListener carries index 4.
	 */
	private final View.OnClickListener firstClickListener;
	private final View.OnClickListener secondClickListener;
	private final View.OnClickListener thirdClickListener;
	private final View.OnClickListener fourthClickListener;
	private final View.OnClickListener fifthClickListener;
	private final View.OnClickListener sixthClickListener;
	private final View.OnClickListener seventhClickListener;
	private final View.OnClickListener eighthClickListener;

	static {
		sIncludes = null;
		sViewIds = new SparseIntArray();
		sViewIds.put(com.solviria.app.R.id.ll_row_one, 25);
	}

	public BookShelfItemBinding(
		DataBindingComponent bindingComponent,
		View root) {
		// Maps 26 views (slots 0 to 25) from the inflated root, then hands the array to the
		// private constructor.
		this(
			bindingComponent,
			root,
			mapBindings(
				bindingComponent,
				root,
				26,
				sIncludes,
				sViewIds));
	}

	private BookShelfItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// The 10 is the number of observable local field ids, 0 to 9, which matches the cases in
		// onFieldChange and the registrations in executeBindings. bindings[25], the ll_row_one
		// view, goes to the base class.
		super(bindingComponent, root, 10
				, (LinearLayout) bindings[25]
		);

		// Each mapped view has its tag cleared once it has been found, so no leftover binding tag
		// stays on the views.
		rootLayout = (ConstraintLayout) bindings[0];
		rootLayout.setTag(null);

		rowFirst = (LinearLayout) bindings[1];
		rowFirst.setTag(null);

		rowSecond = (LinearLayout) bindings[10];
		rowSecond.setTag(null);

		shareIcon = (AppCompatImageView) bindings[11];
		shareIcon.setTag(null);

		shareLabel = (AppCompatTextView) bindings[12];
		shareLabel.setTag(null);

		rowThird = (LinearLayout) bindings[13];
		rowThird.setTag(null);

		groupIcon = (AppCompatImageView) bindings[14];
		groupIcon.setTag(null);

		groupLabel = (AppCompatTextView) bindings[15];
		groupLabel.setTag(null);

		rowFourth = (LinearLayout) bindings[16];
		rowFourth.setTag(null);

		deleteIcon = (AppCompatImageView) bindings[17];
		deleteIcon.setTag(null);

		deleteLabel = (AppCompatTextView) bindings[18];
		deleteLabel.setTag(null);

		rowFifth = (LinearLayout) bindings[19];
		rowFifth.setTag(null);

		pinIcon = (AppCompatImageView) bindings[2];
		pinIcon.setTag(null);

		shareIconDisabled = (AppCompatImageView) bindings[20];
		shareIconDisabled.setTag(null);

		shareText = (AppCompatTextView) bindings[21];
		shareText.setTag(null);

		rowSixth = (LinearLayout) bindings[22];
		rowSixth.setTag(null);

		deleteIconAlt = (AppCompatImageView) bindings[23];
		deleteIconAlt.setTag(null);

		deleteText = (AppCompatTextView) bindings[24];
		deleteText.setTag(null);

		pinLabel = (AppCompatTextView) bindings[3];
		pinLabel.setTag(null);

		rowSeventh = (LinearLayout) bindings[4];
		rowSeventh.setTag(null);

		infoIcon = (AppCompatImageView) bindings[5];
		infoIcon.setTag(null);

		renameLabel = (AppCompatTextView) bindings[6];
		renameLabel.setTag(null);

		rowEighth = (LinearLayout) bindings[7];
		rowEighth.setTag(null);

		coverIcon = (AppCompatImageView) bindings[8];
		coverIcon.setTag(null);

		coverLabel = (AppCompatTextView) bindings[9];
		coverLabel.setTag(null);

		// Attaches this binding to the root view so it can be looked up from that view.
		setRootTag(root);

		// Index mapping used by onItemClick: 1 pin, 2 info, 3 cover, 4 and 7 share, 5 group, 6 and
		// 8 delete.
		firstClickListener = new IndexedClickListener(this, 1);
		secondClickListener = new IndexedClickListener(this, 4);
		thirdClickListener = new IndexedClickListener(this, 2);
		fourthClickListener = new IndexedClickListener(this, 5);
		fifthClickListener = new IndexedClickListener(this, 8);
		sixthClickListener = new IndexedClickListener(this, 3);
		seventhClickListener = new IndexedClickListener(this, 6);
		eighthClickListener = new IndexedClickListener(this, 7);

		// Runs after every listener exists, because the 0x800 pass that this schedules is the one
		// that attaches them to their rows.
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// Plain assignment rather than OR is enough here: 0x800 is part of every mask
			// executeBindings tests, so every value is recomputed and every view is written.
			dirtyFlags = 0x800;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		// Reports pending work while any bit is set, including the view-model bit 0x400.
		synchronized (this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each handler reacts only when fieldId is 0, meaning the LiveData value itself changed. It
	 * ORs its own bit under the lock, and the true result asks for a rebind. Local id 0 is
	 * registered from getShareVisible, so bit 0x1 drives rowFifth and the rowSecond visibility.
	 */
	private boolean onChangeViewModelIsSelected(LiveData<Boolean> ViewModelIsSelected, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x1L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x2 belongs to the getPrimaryLayout LiveData. It is in mask 0xc02, which sets the
	 * rowFourth, rowSixth and rowEighth visibility, and in 0xc03 for rowSecond.
	 */
	private boolean onChangeViewModelIsEditing(LiveData<Boolean> ViewModelIsEditing, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x2L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x4 belongs to getInfoEnabled. It appears only in mask 0xd04, together with the
	 * renameMode bit.
	 */
	private boolean onChangeViewModelIsSyncing(LiveData<Boolean> ViewModelIsSyncing, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x4L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x8 belongs to getCoverEnabled, which controls the cover icon and cover label color
	 * through mask 0xc08.
	 */
	private boolean onChangeViewModelIsPinned(LiveData<Boolean> ViewModelIsPinned, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x8L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x10 belongs to getPinEnabled. Mask 0xe10 redraws the pin icon and mask 0xc10 recolors
	 * the pin label.
	 */
	private boolean onChangeViewModelIsShared(LiveData<Boolean> ViewModelIsShared, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x10L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x20 belongs to getGroupEnabled, which controls the group icon and label color through
	 * mask 0xc20.
	 */
	private boolean onChangeViewModelIsGrouped(LiveData<Boolean> ViewModelIsGrouped, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x20L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x40 belongs to getDeleteEnabled, which sets both delete icons and both delete text
	 * colors through mask 0xc40.
	 */
	private boolean onChangeViewModelIsDeleting(LiveData<Boolean> ViewModelIsDeleting, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x40L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x80 belongs to getShareEnabled, which sets both share icons and both share text colors
	 * through mask 0xc80.
	 */
	private boolean onChangeViewModelIsRenamable(LiveData<Boolean> ViewModelIsRenamable, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x80L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x100 belongs to getRenameMode. It is in mask 0xd04 for the info icon and rename label
	 * color, and in mask 0xd00 for the rename label text.
	 */
	private boolean onChangeViewModelIsCovered(LiveData<Boolean> ViewModelIsCovered, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x100L;
			}
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x200 belongs to getPinned. It is in mask 0xe10, because the pin icon depends on it, and
	 * in mask 0xe00 for the pin label text.
	 */
	private boolean onChangeViewModelIsInfoShown(LiveData<Boolean> ViewModelIsInfoShown, int fieldId) {
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x200L;
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		// The local id is the slot a LiveData was registered under in executeBindings: 0
		// shareVisible, 1 primaryLayout, 2 infoEnabled, 3 coverEnabled, 4 pinEnabled, 5
		// groupEnabled, 6 deleteEnabled, 7 shareEnabled, 8 renameMode, 9 pinned. An unknown id
		// returns false, so nothing is marked.
		switch (localFieldId) {
			case 0 :
				return onChangeViewModelIsSelected((LiveData<Boolean>) object, fieldId);
			case 1 :
				return onChangeViewModelIsEditing((LiveData<Boolean>) object, fieldId);
			case 2 :
				return onChangeViewModelIsSyncing((LiveData<Boolean>) object, fieldId);
			case 3 :
				return onChangeViewModelIsPinned((LiveData<Boolean>) object, fieldId);
			case 4 :
				return onChangeViewModelIsShared((LiveData<Boolean>) object, fieldId);
			case 5 :
				return onChangeViewModelIsGrouped((LiveData<Boolean>) object, fieldId);
			case 6 :
				return onChangeViewModelIsDeleting((LiveData<Boolean>) object, fieldId);
			case 7 :
				return onChangeViewModelIsRenamable((LiveData<Boolean>) object, fieldId);
			case 8 :
				return onChangeViewModelIsCovered((LiveData<Boolean>) object, fieldId);
			case 9 :
				return onChangeViewModelIsInfoShown((LiveData<Boolean>) object, fieldId);
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object variable)  {
		boolean variableSet = true;
		// Id 32 is the only variable this layout accepts. Any other id returns false and stores
		// nothing, which tells the caller the variable is not used here.
		if (32 == variableId) {
			setViewModel((HomeViewModel) variable);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	@Override
	public final void onItemClick(int index, View view) {
		switch (index) {
			case 1: 
				// Every case reads the field into a local and checks it for null, so a tap before
				// setViewModel, or after it was set to null, is ignored. An index with no case
				// also does nothing.
				HomeViewModel viewModel = this.viewModel;
				if (viewModel != null) {
					viewModel.onPinClick();
				}
				break;
			case 2: 
				HomeViewModel viewModel5 = this.viewModel;
				if (viewModel5 != null) {
					viewModel5.onInfoClick();
				}
				break;
			case 3: 
				HomeViewModel viewModel6 = this.viewModel;
				if (viewModel6 != null) {
					viewModel6.onCoverClick();
				}
				break;
			case 4: 
				HomeViewModel viewModel7 = this.viewModel;
				if (viewModel7 != null) {
					viewModel7.onShareClick();
				}
				break;
			case 5: 
				HomeViewModel viewModel8 = this.viewModel;
				if (viewModel8 != null) {
					viewModel8.onGroupClick();
				}
				break;
			case 6: 
				HomeViewModel viewModel11 = this.viewModel;
				if (viewModel11 != null) {
					viewModel11.onDeleteClick();
				}
				break;
			case 7: 
				HomeViewModel viewModel9 = this.viewModel;
				// Index 7 comes from rowFifth and index 4 from rowSecond, so both rows call
				// onShareClick. In the same way, indices 6 and 8 from rowFourth and rowSixth both
				// call onDeleteClick.
				if (viewModel9 != null) {
					viewModel9.onShareClick();
				}
				break;
			case 8: 
				HomeViewModel viewModel12 = this.viewModel;
				if (viewModel12 != null) {
					viewModel12.onDeleteClick();
				}
				break;
		}
	}

	@Override
	public void setViewModel(HomeViewModel viewModel) {
		// The field is written outside the lock and bit 0x400 inside it. Because 0x400 is in every
		// mask, the next pass re-reads each LiveData from the new model and moves all ten
		// registrations to it. Click listeners are not attached again, since that only happens
		// with 0x800.
		this.viewModel = viewModel;
		synchronized (this) {
			dirtyFlags |= 0x400;
		}
		notifyPropertyChanged(32);
		super.requestRebind();
	}

	@Override
	protected void executeBindings() {
		// The field is copied and cleared under the lock, so a change that arrives while views are
		// being written sets fresh bits for the next pass instead of being lost. The local copy
		// shadows the field, so the bits ORed into it below only steer this pass.
		long dirtyFlags;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
		HomeViewModel viewModel = this.viewModel;
		Drawable pinIconDrawable = null;
		boolean renameMode;
		int coverLabelColor;
		int pinLabelColor;
		boolean pinDisabled;
		Drawable shareIconDrawable;
		int groupLabelColor;
		Drawable coverIconDrawable;
		Drawable deleteIconDrawable;
		Drawable groupIconDrawable;
		Boolean pinnedValue;
		boolean primaryLayout;
		Boolean shareVisibleValue;
		boolean secondaryLayout;
		int shareTextColor;
		LiveData<Boolean> shareVisibleData;
		int shareLabelColor;
		Drawable shareIconDisabledDrawable;
		String renameLabelText;
		String pinLabelText;
		int deleteTextColor;
		Drawable deleteIconAltDrawable;
		boolean shareVisible;
		LiveData<Boolean> pinnedData;
		int deleteLabelColor;
		// 0xfff covers all ten LiveData bits plus 0x400 and 0x800. When none of them is set, every
		// value takes the default in the final else block, and no view write below runs because
		// each one is gated by a mask inside 0xfff.
		if ((dirtyFlags & 0xfffL) != 0) {
			if ((dirtyFlags & 0xc01L) != 0) {
				if (viewModel != null) {
					shareVisibleData = viewModel.getShareVisible();
				}
				else {
					shareVisibleData = null;
				}
				updateLiveDataRegistration(0, shareVisibleData);
				if (shareVisibleData != null) {
					shareVisibleValue = shareVisibleData.getValue();
				}
				else {
					shareVisibleValue = null;
				}
				// safeUnbox turns a null Boolean into false. A missing view model, a missing
				// LiveData or a LiveData with no value therefore all read as hidden or disabled.
				shareVisible = safeUnbox(shareVisibleValue);
			}
			else {
				shareVisible = false;
				shareVisibleData = null;
				shareVisibleValue = null;
			}
			// Bit 0x1 is part of this mask because the rowSecond visibility needs primaryLayout as
			// well as shareVisible.
			long layoutFlags = dirtyFlags & 0xc03L;
			if (layoutFlags != 0) {
				LiveData<Boolean> primaryLayoutData;
				if (viewModel != null) {
					primaryLayoutData = viewModel.getPrimaryLayout();
				}
				else {
					primaryLayoutData = null;
				}
				updateLiveDataRegistration(1, primaryLayoutData);
				primaryLayout = safeUnbox(primaryLayoutData != null ? primaryLayoutData.getValue() : null);
				if (layoutFlags != 0) {
					if (primaryLayout) {
							// Setting bit 0x800000000000 sends the code at 758 to re-read
							// shareVisible. For example, if only 0x2 is dirty, the 0xc01 test
							// fails and shareVisible is left at false. When primaryLayout turns
							// out true, the re-read gives rowSecond the real shareVisible value
							// instead of that default.
							dirtyFlags |= 0x800000000000L;
					}
					else {
							dirtyFlags |= 0x400000000000L;
					}
				}
				// secondaryLayout is true only when primaryLayout itself or the view model changed
				// and primaryLayout is false. It is the opposite of primaryLayout for the rows
				// written under mask 0xc02.
				if ((dirtyFlags & 0xc02L) != 0 && !primaryLayout) {
					secondaryLayout = true;
				}
				else {
					secondaryLayout = false;
				}
			}
			else {
				primaryLayout = false;
				secondaryLayout = false;
			}
			long coverFlags = dirtyFlags & 0xc08L;
			if (coverFlags != 0) {
				LiveData<Boolean> coverEnabledData;
				if (viewModel != null) {
					coverEnabledData = viewModel.getCoverEnabled();
				}
				else {
					coverEnabledData = null;
				}
				updateLiveDataRegistration(3, coverEnabledData);
				boolean coverEnabled = safeUnbox(coverEnabledData != null ? coverEnabledData.getValue() : null);
				if (coverFlags != 0) {
					// coverEnabled picks the normal text color and ic_books_cover; otherwise it
					// picks the _40 color and the _disable drawable. The same two-way choice
					// repeats below for group, delete and share.
					dirtyFlags |= coverEnabled ? 2253998836940800L : 1126999418470400L;
				}
				AppCompatTextView coverLabel = this.coverLabel;
				if (coverEnabled) {
					coverLabelColor = getColorFromResource(coverLabel, com.solviria.app.core.R.color.core_color_text_2);
				}
				else {
					coverLabelColor = getColorFromResource(coverLabel, com.solviria.app.core.R.color.core_color_text_2_40);
				}
				Context context;
				int drawableId;
				if (coverEnabled) {
					context = coverIcon.getContext();
					drawableId = com.solviria.app.R.drawable.ic_books_cover;
				}
				else {
					context = coverIcon.getContext();
					drawableId = com.solviria.app.R.drawable.ic_books_cover_disable;
				}
				coverIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableId);
			}
			else {
				coverIconDrawable = null;
				coverLabelColor = 0;
			}
			// The pinned bit 0x200 is in this mask, so pinDisabled is recomputed whenever the pin
			// icon is redrawn. The icon depends on both pinEnabled and pinned.
			if ((dirtyFlags & 0xe10L) != 0) {
				LiveData<Boolean> pinEnabledData;
				if (viewModel != null) {
					pinEnabledData = viewModel.getPinEnabled();
				}
				else {
					pinEnabledData = null;
				}
				updateLiveDataRegistration(4, pinEnabledData);
				boolean pinEnabled = safeUnbox(pinEnabledData != null ? pinEnabledData.getValue() : null);
				if ((dirtyFlags & 0xc10L) != 0) {
					dirtyFlags |= pinEnabled ? 536870912L : 268435456L;
				}
				pinDisabled = !pinEnabled;
				if ((dirtyFlags & 0xe10L) != 0) {
					// Disabled sets bit 0x800000000 and enabled sets bit 0x400000000. Only the
					// enabled bit leads to the block at 795, which picks the pin or unpin drawable
					// from pinned.
					if (!pinEnabled) {
							dirtyFlags |= 0x800000000L;
					}
					else {
							dirtyFlags |= 0x400000000L;
					}
				}
				// The label color is computed only when pinEnabled itself or the view model
				// changed. A change to pinned alone leaves pinLabelColor at 0, but that value is
				// never written, because the write at 903 uses the same 0xc10 test.
				if ((dirtyFlags & 0xc10L) != 0) {
					if (pinEnabled) {
						pinLabelColor = getColorFromResource(pinLabel, com.solviria.app.core.R.color.core_color_text_2);
					}
					else {
						pinLabelColor = getColorFromResource(pinLabel, com.solviria.app.core.R.color.core_color_text_2_40);
					}
				}
				else {
					pinLabelColor = 0;
				}
			}
			else {
				pinLabelColor = 0;
				pinDisabled = false;
			}
			long groupFlags = dirtyFlags & 0xc20L;
			if (groupFlags != 0) {
				LiveData<Boolean> groupEnabledData;
				if (viewModel != null) {
					groupEnabledData = viewModel.getGroupEnabled();
				}
				else {
					groupEnabledData = null;
				}
				updateLiveDataRegistration(5, groupEnabledData);
				boolean groupEnabled = safeUnbox(groupEnabledData != null ? groupEnabledData.getValue() : null);
				if (groupFlags != 0) {
					dirtyFlags |= groupEnabled ? 562949986975744L : 281474993487872L;
				}
				AppCompatTextView groupLabel = this.groupLabel;
				if (groupEnabled) {
					groupLabelColor = getColorFromResource(groupLabel, com.solviria.app.core.R.color.core_color_text_2);
				}
				else {
					groupLabelColor = getColorFromResource(groupLabel, com.solviria.app.core.R.color.core_color_text_2_40);
				}
				Context context;
				int drawableId;
				if (groupEnabled) {
					context = groupIcon.getContext();
					drawableId = com.solviria.app.R.drawable.ic_books_grouping;
				}
				else {
					context = groupIcon.getContext();
					drawableId = com.solviria.app.R.drawable.ic_books_grouping_disable;
				}
				groupIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableId);
			}
			else {
				groupIconDrawable = null;
				groupLabelColor = 0;
			}
			long deleteFlags = dirtyFlags & 0xc40L;
			if (deleteFlags != 0) {
				LiveData<Boolean> deleteEnabledData;
				if (viewModel != null) {
					deleteEnabledData = viewModel.getDeleteEnabled();
				}
				else {
					deleteEnabledData = null;
				}
				updateLiveDataRegistration(6, deleteEnabledData);
				boolean deleteEnabled = safeUnbox(deleteEnabledData != null ? deleteEnabledData.getValue() : null);
				if (deleteFlags != 0) {
					dirtyFlags |= deleteEnabled ? 9007209992290304L : 4503604996145152L;
				}
				AppCompatTextView deleteText = this.deleteText;
				// The two delete texts and the two delete icons follow deleteEnabled the same way:
				// red at full strength with the normal drawable, or the _40 shade with the
				// disabled drawable.
				deleteTextColor = deleteEnabled ? getColorFromResource(deleteText, com.solviria.app.core.R.color.core_color_F53F3F)
						: getColorFromResource(deleteText, com.solviria.app.core.R.color.core_color_F53F3F_40);
				deleteIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(deleteIcon.getContext(),
						!deleteEnabled ? com.solviria.app.R.drawable.ic_delete_books_disable
						: com.solviria.app.R.drawable.ic_delete_books);
				if (deleteEnabled) {
					deleteLabelColor = getColorFromResource(deleteLabel, com.solviria.app.core.R.color.core_color_F53F3F);
				}
				else {
					deleteLabelColor = getColorFromResource(deleteLabel, com.solviria.app.core.R.color.core_color_F53F3F_40);
				}
				deleteIconAltDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(deleteIconAlt.getContext(),
						deleteEnabled ? com.solviria.app.R.drawable.ic_delete_books
						: com.solviria.app.R.drawable.ic_delete_books_disable);
			}
			else {
				deleteIconAltDrawable = null;
				deleteIconDrawable = null;
				deleteLabelColor = 0;
				deleteTextColor = 0;
			}
			long shareFlags = dirtyFlags & 0xc80L;
			if (shareFlags != 0) {
				LiveData<Boolean> shareEnabledData;
				if (viewModel != null) {
					shareEnabledData = viewModel.getShareEnabled();
				}
				else {
					shareEnabledData = null;
				}
				updateLiveDataRegistration(7, shareEnabledData);
				// The two share icons and both share text colors switch together on shareEnabled,
				// between the normal and the _disable or _40 resources.
				boolean shareEnabled = safeUnbox(shareEnabledData != null ? shareEnabledData.getValue() : null);
				if (shareFlags != 0) {
					dirtyFlags |= shareEnabled ? 9345849368576L : 4672924684288L;
				}
				if (shareEnabled) {
					shareIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(shareIcon.getContext(), com.solviria.app.R.drawable.ic_book_share);
				}
				else {
					shareIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(shareIcon.getContext(), com.solviria.app.R.drawable.ic_book_share_disable);
				}
				shareIconDisabledDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(shareIconDisabled.getContext(),
						shareEnabled ? com.solviria.app.R.drawable.ic_book_share : com.solviria.app.R.drawable.ic_book_share_disable);
				if (shareEnabled) {
					shareLabelColor = getColorFromResource(shareLabel, com.solviria.app.core.R.color.core_color_text_2);
				}
				else {
					shareLabelColor = getColorFromResource(shareLabel, com.solviria.app.core.R.color.core_color_text_2_40);
				}
				shareTextColor = shareEnabled ? getColorFromResource(this.shareText, com.solviria.app.core.R.color.core_color_text_2)
						: getColorFromResource(this.shareText, com.solviria.app.core.R.color.core_color_text_2_40);
			}
			else {
				shareIconDisabledDrawable = null;
				shareIconDrawable = null;
				shareTextColor = 0;
				shareLabelColor = 0;
			}
			// The infoEnabled bit 0x4 is part of this mask because the info icon and the rename
			// label color depend on renameMode and infoEnabled together.
			long renameModeFlags = dirtyFlags & 0xd04L;
			if (renameModeFlags != 0) {
				LiveData<Boolean> renameModeData;
				if (viewModel != null) {
					renameModeData = viewModel.getRenameMode();
				}
				else {
					renameModeData = null;
				}
				updateLiveDataRegistration(8, renameModeData);
				renameMode = safeUnbox(renameModeData != null ? renameModeData.getValue() : null);
				if (renameModeFlags != 0) {
					// When renameMode is false, this sets 71303168, which is 0x4400000 and exactly
					// the mask tested at 765. So infoEnabled is read only outside rename mode.
					dirtyFlags |= renameMode ? 142606336L : 71303168L;
				}
				if ((dirtyFlags & 0xd00L) != 0) {
					dirtyFlags |= renameMode ? 137438953472L : 68719476736L;
				}
				// The rename label text changes only with renameMode or the view model: one string
				// in rename mode, str_info otherwise.
				if ((dirtyFlags & 0xd00L) != 0) {
					if (renameMode) {
						renameLabelText = renameLabel.getResources().getString(2131822011);
					}
					else {
						renameLabelText = renameLabel.getResources().getString(com.solviria.app.resource.R.string.str_info);
					}
				}
				else {
					renameLabelText = null;
				}
			}
			else {
				renameLabelText = null;
				renameMode = false;
			}
			long pinnedFlags = dirtyFlags & 0xe00L;
			if (pinnedFlags != 0) {
				if (viewModel != null) {
					pinnedData = viewModel.getPinned();
				}
				else {
					pinnedData = null;
				}
				updateLiveDataRegistration(9, pinnedData);
				if (pinnedData != null) {
					pinnedValue = pinnedData.getValue();
				}
				else {
					pinnedValue = null;
				}
				boolean pinned = safeUnbox(pinnedValue);
				if (pinnedFlags != 0) {
					dirtyFlags |= pinned ? 32768L : 16384L;
				}
				if ((dirtyFlags & 0x400000000L) != 0) {
					dirtyFlags |= pinned ? 36028797018963968L : 18014398509481984L;
				}
				Resources resources;
				int stringId;
				// A pinned item shows str_shelf_unpin on the pin label, and an unpinned one shows
				// str_shelf_pin.
				if (pinned) {
					resources = pinLabel.getResources();
					stringId = com.solviria.app.resource.R.string.str_shelf_unpin;
				}
				else {
					resources = pinLabel.getResources();
					stringId = com.solviria.app.resource.R.string.str_shelf_pin;
				}
				pinLabelText = resources.getString(stringId);
			}
			else {
				pinnedValue = null;
				pinnedData = null;
				pinLabelText = null;
			}
		}
		else {
			shareIconDisabledDrawable = null;
			groupIconDrawable = null;
			deleteIconDrawable = null;
			shareIconDrawable = null;
			deleteIconAltDrawable = null;
			pinnedData = null;
			pinnedValue = null;
			shareVisibleData = null;
			coverIconDrawable = null;
			shareVisibleValue = null;
			renameLabelText = null;
			pinLabelText = null;
			shareLabelColor = 0;
			primaryLayout = false;
			secondaryLayout = false;
			shareTextColor = 0;
			groupLabelColor = 0;
			deleteTextColor = 0;
			deleteLabelColor = 0;
			pinDisabled = false;
			coverLabelColor = 0;
			shareVisible = false;
			pinLabelColor = 0;
			renameMode = false;
		}
		if ((dirtyFlags & 0x800000000000L) != 0) {
			// If the view model is null, this falls back to whatever the first block found, and
			// the value still goes through safeUnbox, so the result is false rather than an
			// exception.
			LiveData<Boolean> shareData = viewModel != null ? viewModel.getShareVisible() : shareVisibleData;
			updateLiveDataRegistration(0, shareData);
			shareVisible = safeUnbox(shareData != null ? shareData.getValue() : shareVisibleValue);
		}
		boolean infoEnabled;
		Drawable infoIconDrawable;
		// This is skipped in rename mode. For example, if renameMode is true, bits 0x8800000 are
		// set instead, infoEnabled stays false here, and the block at 824 then forces it to true.
		if ((dirtyFlags & 0x4400000L) != 0) {
			LiveData<Boolean> infoEnabledData;
			if (viewModel != null) {
				infoEnabledData = viewModel.getInfoEnabled();
			}
			else {
				infoEnabledData = null;
			}
			updateLiveDataRegistration(2, infoEnabledData);
			infoEnabled = safeUnbox(infoEnabledData != null ? infoEnabledData.getValue() : null);
			if ((dirtyFlags & 0x4000000L) != 0) {
				dirtyFlags |= infoEnabled ? 35184372088832L : 17592186044416L;
			}
			if ((dirtyFlags & 0x4000000L) != 0) {
				if (infoEnabled) {
					infoIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(infoIcon.getContext(), com.solviria.app.R.drawable.ic_book_info);
				}
				else {
					infoIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(infoIcon.getContext(), com.solviria.app.R.drawable.ic_book_info_disable);
				}
			}
			else {
				infoIconDrawable = null;
			}
		}
		else {
			infoIconDrawable = null;
			infoEnabled = false;
		}
		Drawable pinToggleDrawable;
		// This runs only when pinEnabled read true in this pass. pinnedData can be null here when
		// only bit 0x10 was dirty, because the pinned block was then skipped, so getPinned is
		// called again to choose between the unpin and pin drawables.
		if ((dirtyFlags & 0x400000000L) != 0) {
			if (viewModel != null) {
				pinnedData = viewModel.getPinned();
			}
			updateLiveDataRegistration(9, pinnedData);
			boolean pinned = safeUnbox(pinnedData != null ? pinnedData.getValue() : pinnedValue);
			if ((dirtyFlags & 0xe00L) != 0) {
				dirtyFlags |= pinned ? 32768L : 16384L;
			}
			if ((dirtyFlags & 0x400000000L) != 0) {
				dirtyFlags |= pinned ? 36028797018963968L : 18014398509481984L;
			}
			Context context;
			int drawableId;
			if (pinned) {
				context = pinIcon.getContext();
				drawableId = com.solviria.app.R.drawable.ic_unpin_books;
			}
			else {
				context = pinIcon.getContext();
				drawableId = com.solviria.app.R.drawable.ic_pin_books;
			}
			pinToggleDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableId);
		}
		else {
			pinToggleDrawable = null;
		}
		long renameFlags = dirtyFlags & 0xd04L;
		int renameLabelColor;
		// The forced infoEnabled also decides the label color below, so in rename mode the rename
		// label always gets core_color_text_2.
		if (renameFlags != 0) {
			// In rename mode the row is always enabled and shows the rename icon
			if (renameMode) {
				infoEnabled = true;
			}
			if (renameMode) {
				infoIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(infoIcon.getContext(), com.solviria.app.R.drawable.ic_rename_books);
			}
			if (renameFlags != 0) {
				dirtyFlags |= infoEnabled ? 2097152L : 1048576L;
			}
			renameLabelColor = getColorFromResource(renameLabel, infoEnabled ? com.solviria.app.core.R.color.core_color_text_2 : com.solviria.app.core.R.color.core_color_text_2_40);
		}
		else {
			// Neither null nor 0 reaches a view, because the writes at 905 use the same 0xd04
			// test.
			infoIconDrawable = null;
			renameLabelColor = 0;
		}
		long pinIconFlags = dirtyFlags & 0xe10L;
		if (pinIconFlags != 0) {
			// A disabled pin always shows ic_pin_books_disable. Otherwise the icon is the toggle
			// drawable from 795, which follows pinned.
			if (pinDisabled) {
				pinIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(pinIcon.getContext(), com.solviria.app.R.drawable.ic_pin_books_disable);
			}
			else {
				pinIconDrawable = pinToggleDrawable;
			}
		}
		long shareRowFlags = dirtyFlags & 0xc03L;
		boolean shareRowVisible;
		if (shareRowFlags != 0) {
			// rowSecond is visible only when the primary layout is active and shareVisible is
			// true. For example, primaryLayout true with shareVisible false hides it.
			shareRowVisible = primaryLayout ? shareVisible : false;
		}
		else {
			shareRowVisible = false;
		}
		// Click listeners are attached only on a full rebind
		if ((dirtyFlags & 0x800L) != 0) {
			// Row to index: rowFirst 1 pin, rowSecond 4 share, rowThird 5 group, rowFourth 6
			// delete, rowFifth 7 share, rowSixth 8 delete, rowSeventh 2 info, rowEighth 3 cover.
			ViewBindings.setClickListener(rowFirst, firstClickListener);
			ViewBindings.setClickListener(rowSecond, secondClickListener);
			ViewBindings.setClickListener(rowThird, fourthClickListener);
			ViewBindings.setClickListener(rowFourth, seventhClickListener);
			ViewBindings.setClickListener(rowFifth, eighthClickListener);
			ViewBindings.setClickListener(rowSixth, fifthClickListener);
			ViewBindings.setClickListener(rowSeventh, thirdClickListener);
			ViewBindings.setClickListener(rowEighth, sixthClickListener);
		}
		// Each view write below uses the same mask that computed its value above, so the
		// placeholder nulls and zeros from skipped branches never reach a view.
		if (shareRowFlags != 0) {
			ViewBindings.setVisible(rowSecond, shareRowVisible);
		}
		if ((dirtyFlags & 0xc80L) != 0) {
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(shareIcon, shareIconDrawable);
			shareLabel.setTextColor(shareLabelColor);
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(shareIconDisabled, shareIconDisabledDrawable);
			this.shareText.setTextColor(shareTextColor);
		}
		if ((dirtyFlags & 0xc20L) != 0) {
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(groupIcon, groupIconDrawable);
			groupLabel.setTextColor(groupLabelColor);
		}
		if ((dirtyFlags & 0xc02L) != 0) {
			// rowFourth shows with the primary layout and rowSixth and rowEighth with the other
			// one, so exactly one of the two groups is visible after each write.
			ViewBindings.setVisible(rowFourth, primaryLayout);
			ViewBindings.setVisible(rowSixth, secondaryLayout);
			ViewBindings.setVisible(rowEighth, secondaryLayout);
		}
		if ((dirtyFlags & 0xc40L) != 0) {
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(deleteIcon, deleteIconDrawable);
			deleteLabel.setTextColor(deleteLabelColor);
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(deleteIconAlt, deleteIconAltDrawable);
			this.deleteText.setTextColor(deleteTextColor);
		}
		if ((dirtyFlags & 0xc01L) != 0) {
			// rowFifth follows shareVisible alone, whichever layout is active, unlike rowSecond.
			ViewBindings.setVisible(rowFifth, shareVisible);
		}
		if (pinIconFlags != 0) {
			// This uses the 0xe10 mask, so a change in either pinEnabled or pinned redraws the pin
			// icon.
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(pinIcon, pinIconDrawable);
		}
		if ((dirtyFlags & 0xe00L) != 0) {
			// The pin label text depends only on pinned and the view model, not on pinEnabled.
			androidx.databinding.adapters.TextViewBindingAdapter.setText(pinLabel, pinLabelText);
		}
		if ((dirtyFlags & 0xc10L) != 0) {
			pinLabel.setTextColor(pinLabelColor);
		}
		if ((dirtyFlags & 0xd04L) != 0) {
			// In rename mode the info icon shows ic_rename_books. Outside it, the icon shows
			// ic_book_info or its disabled version, depending on infoEnabled.
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(infoIcon, infoIconDrawable);
			renameLabel.setTextColor(renameLabelColor);
		}
		if ((dirtyFlags & 0xd00L) != 0) {
			androidx.databinding.adapters.TextViewBindingAdapter.setText(renameLabel, renameLabelText);
		}
		if ((dirtyFlags & 0xc08L) != 0) {
			// The cover icon and cover label color are written together, both from coverEnabled.
			androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(coverIcon, coverIconDrawable);
			this.coverLabel.setTextColor(coverLabelColor);
		}
	}

}
