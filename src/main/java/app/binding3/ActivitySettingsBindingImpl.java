/*
 * Binds the settings profile layout to a SettingsViewModel. It observes the view model's UI-state
 * LiveData, resolves that state's TextSpec values against the root context, and writes texts,
 * visibilities and the avatar image into the layout's views. mDirtyFlags records what needs
 * rebinding: bit 1 is a new LiveData value, bit 2 a new view model, and bit 4 a full invalidation.
 * executeBindings takes and clears those bits and redraws. Nine IndexedClickListener objects send
 * row clicks back into onItemClick with a fixed numeric id, and onItemClick forwards each click to
 * whatever view model is set at that moment.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.page.setting.SettingsViewModel;

import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import settings.profile.SettingProfileUiState;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public class ActivitySettingsBindingImpl extends SettingsProfileBinding implements IndexedClickListener.ClickCallback {

    /**
     * Both tables stay null (see the static block), so mapBindings gets no included layouts and no
     * id-to-slot table for this layout.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Views owned only by this class; avatar, container and nameText belong to the base class and
     * are filled through the super call.
     */
    private final NestedScrollView scrollView;
    private final LinearLayout cacheRow;
    private final LinearLayout clearRow;
    private final AppCompatTextView phoneText;
    private final View cacheSizeDivider;
    private final LinearLayout clearContainer;
    private final LinearLayout accountRow;
    private final AppCompatTextView accountText;
    private final View accountDivider;
    private final LinearLayout feedbackRow;
    private final LinearLayout aboutRow;
    private final AppCompatTextView aboutText;
    private final View aboutDivider;
    private final LinearLayout shareRow;
    private final LinearLayout helpRow;
    private final AppCompatTextView versionText;
    private final LinearLayout logoutRow;
    private final LinearLayout privacyRow;
    private final MaterialCardView profileCard;
    private final LinearLayout termsRow;
    private final AppCompatTextView termsText;
    private final View termsDivider;
    private final LinearLayout contactRow;
    /**
     * Each listener carries the id that onItemClick switches on, and that id decides the action,
     * not the field name: id 7 here runs the UI state's password-item callback.
     */
    private final View.OnClickListener helpClickListener;
    /**
     * Holds the dirty bits: 1 for a LiveData value change, 2 for setViewModel, and 4 for
     * invalidateAll. Every read and write happens under synchronized(this), because changes can
     * arrive from other threads while a bind runs.
     */
    private long mDirtyFlags;
    private final View.OnClickListener feedbackClickListener;
    private final View.OnClickListener aboutClickListener;
    private final View.OnClickListener cacheClickListener;
    private final View.OnClickListener logoutClickListener;
    private final View.OnClickListener aboutClickListener2;
    private final View.OnClickListener termsClickListener;
    private final View.OnClickListener accountClickListener;
    private final View.OnClickListener shareClickListener;

    public ActivitySettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Collects the 26 views of the inflated root into an array indexed by binding slot, which
        // the private constructor then casts apart.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
    }

    private ActivitySettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] objects) {
        // Passes 1 as the local field count, giving one observable slot (slot 0) for the UI-state
        // LiveData. Slots 2, 25 and 4 become the three views the base class exposes.
        super(bindingComponent, root, 1, (ShapeableImageView)objects[2], (LinearLayout)objects[25], (AppCompatTextView)objects[4]);
        // All bits are set only briefly; invalidateAll at the end of the constructor replaces them
        // with 4.
        this.mDirtyFlags = -1L;
        // Clearing the tags that mapBindings used to find each view leaves the views without
        // binding tags once they are wired.
        this.avatar.setTag(null);
        this.container.setTag(null);
        this.scrollView = (NestedScrollView)objects[0];
        this.scrollView.setTag(null);
        this.cacheRow = (LinearLayout)objects[1];
        this.cacheRow.setTag(null);
        this.clearRow = (LinearLayout)objects[10];
        this.clearRow.setTag(null);
        this.phoneText = (AppCompatTextView)objects[11];
        this.phoneText.setTag(null);
        this.cacheSizeDivider = (View)objects[12];
        this.cacheSizeDivider.setTag(null);
        this.clearContainer = (LinearLayout)objects[13];
        this.clearContainer.setTag(null);
        this.accountRow = (LinearLayout)objects[14];
        this.accountRow.setTag(null);
        this.accountText = (AppCompatTextView)objects[15];
        this.accountText.setTag(null);
        this.accountDivider = (View)objects[16];
        this.accountDivider.setTag(null);
        this.feedbackRow = (LinearLayout)objects[17];
        this.feedbackRow.setTag(null);
        this.aboutRow = (LinearLayout)objects[18];
        this.aboutRow.setTag(null);
        this.aboutText = (AppCompatTextView)objects[19];
        this.aboutText.setTag(null);
        this.aboutDivider = (View)objects[20];
        this.aboutDivider.setTag(null);
        this.shareRow = (LinearLayout)objects[21];
        this.shareRow.setTag(null);
        this.helpRow = (LinearLayout)objects[22];
        this.helpRow.setTag(null);
        this.versionText = (AppCompatTextView)objects[23];
        this.versionText.setTag(null);
        this.logoutRow = (LinearLayout)objects[24];
        this.logoutRow.setTag(null);
        this.privacyRow = (LinearLayout)objects[3];
        this.privacyRow.setTag(null);
        this.profileCard = (MaterialCardView)objects[5];
        this.profileCard.setTag(null);
        this.termsRow = (LinearLayout)objects[6];
        this.termsRow.setTag(null);
        this.termsText = (AppCompatTextView)objects[7];
        this.termsText.setTag(null);
        this.termsDivider = (View)objects[8];
        this.termsDivider.setTag(null);
        this.contactRow = (LinearLayout)objects[9];
        this.contactRow.setTag(null);
        this.nameText.setTag(null);
        // Links the root view to this binding so the binding can be looked up from the view later.
        this.setRootTag(root);
        this.helpClickListener = new IndexedClickListener(this, 7);
        this.feedbackClickListener = new IndexedClickListener(this, 5);
        this.aboutClickListener = new IndexedClickListener(this, 4);
        this.cacheClickListener = new IndexedClickListener(this, 2);
        this.logoutClickListener = new IndexedClickListener(this, 8);
        this.aboutClickListener2 = new IndexedClickListener(this, 6);
        this.termsClickListener = new IndexedClickListener(this, 3);
        this.accountClickListener = new IndexedClickListener(this, 1);
        this.shareClickListener = new IndexedClickListener(this, 9);
        // Schedules the first pass with bit 4 set, which is the only pass that attaches the click
        // listeners.
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 4L;
        }

        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0:
                return this.onViewModelDataChanged((LiveData)object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Only fieldId 0 marks bit 1 and returns true, and the true result makes the framework
     * schedule a rebind. Any other field id returns false, so no rebind is scheduled.
     */
    private boolean onViewModelDataChanged(LiveData<SettingProfileUiState> object, int fieldId) {
        switch(fieldId) {
            case 0:
                synchronized(this) {
                    this.mDirtyFlags |= 1L;
                    return true;
                }
            default:
                return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean wasVariableSet = true;
        if (64 == variableId) {
            this.setViewModel((SettingsViewModel)variable);
            wasVariableSet = true;
        } else {
            wasVariableSet = false;
        }

        return wasVariableSet;
    }

    /**
     * A null view model is accepted. The next executeBindings then registers null at slot 0, which
     * drops the old LiveData observation and binds empty text and hidden rows.
     */
    public void setViewModel(SettingsViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            this.mDirtyFlags |= 2L;
        }

        // Notifies anyone observing property 64 on this binding, then requests the rebind that
        // applies the new model.
        this.notifyPropertyChanged(64);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirty = 0L;
        LiveData uiState = null;
        CharSequence pwdValueString = null;
        LiveData viewModelUiState = null;
        SettingProfileUiState viewModelUiStateGetValue = null;
        boolean uiStateShowGoogle = false;
        ImageResData uiStateAvatarData = null;
        CharSequence uiStateEmailTextString = null;
        boolean uiStateShowPhone = false;
        CharSequence uiStateGoogleTextString = null;
        CharSequence uiStateWechatTextString = null;
        boolean uiStateShowPwdItem = false;
        CharSequence uiStateUsernameString = null;
        CharSequence uiStatePhoneTextString = null;
        boolean uiStateShowWechat = false;
        boolean uiStateShowEmailPwdLayout = false;
        // Takes a snapshot of the bits and clears them under the lock, so a change arriving during
        // this pass sets fresh bits for the next pass instead of being erased.
        synchronized(this) {
            dirty = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        SettingsViewModel settingsViewModel = this.mViewModel;
        // Any of bits 1, 2 or 4 rereads the state. For example, a LiveData update gives dirty = 1,
        // and 1 & 7 = 1, so all texts and visibilities are rebound, but 1 & 4 = 0, so the
        // listeners are left alone.
        long dirty7 = dirty & 7L;
        if (dirty7 != 0L) {
            if (settingsViewModel != null) {
                uiState = settingsViewModel.getUiStateLive();
            }

            // This runs even when uiState is null, so replacing or clearing the view model also
            // moves or removes the observation at slot 0.
            this.updateLiveDataRegistration(0, uiState);
            if (uiState != null) {
                viewModelUiState = uiState;
            }

            if (viewModelUiState != null) {
                viewModelUiStateGetValue = (SettingProfileUiState)viewModelUiState.getValue();
            }

            TextSpec uiStatePwdValue = null;
            TextSpec uiStateEmailText = null;
            TextSpec uiStateGoogleText = null;
            TextSpec uiStateWechatText = null;
            TextSpec uiStateUsername = null;
            TextSpec uiStatePhoneText = null;
            // If the view model, the LiveData or its value is null, every text stays null and
            // every show flag stays false, so the views are cleared and hidden rather than left
            // stale.
            if (viewModelUiStateGetValue != null) {
                uiStatePwdValue = viewModelUiStateGetValue.getPwdValue();
                uiStateShowGoogle = viewModelUiStateGetValue.getShowGoogle();
                uiStateAvatarData = viewModelUiStateGetValue.getAvatarData();
                uiStateEmailText = viewModelUiStateGetValue.getEmailText();
                uiStateShowPhone = viewModelUiStateGetValue.getShowPhone();
                uiStateGoogleText = viewModelUiStateGetValue.getGoogleText();
                uiStateWechatText = viewModelUiStateGetValue.getWechatText();
                uiStateShowPwdItem = viewModelUiStateGetValue.getShowPwdItem();
                uiStateUsername = viewModelUiStateGetValue.getUsername();
                uiStatePhoneText = viewModelUiStateGetValue.getPhoneText();
                uiStateShowWechat = viewModelUiStateGetValue.getShowWechat();
                uiStateShowEmailPwdLayout = viewModelUiStateGetValue.getShowEmailPwdLayout();
            }

            // Each TextSpec is resolved to a CharSequence with the root view's context; a null
            // spec leaves its text null.
            if (uiStatePwdValue != null) {
                pwdValueString = uiStatePwdValue.resolve(this.getRoot().getContext());
            }

            if (uiStateEmailText != null) {
                uiStateEmailTextString = uiStateEmailText.resolve(this.getRoot().getContext());
            }

            if (uiStateGoogleText != null) {
                uiStateGoogleTextString = uiStateGoogleText.resolve(this.getRoot().getContext());
            }

            if (uiStateWechatText != null) {
                uiStateWechatTextString = uiStateWechatText.resolve(this.getRoot().getContext());
            }

            if (uiStateUsername != null) {
                uiStateUsernameString = uiStateUsername.resolve(this.getRoot().getContext());
            }

            if (uiStatePhoneText != null) {
                uiStatePhoneTextString = uiStatePhoneText.resolve(this.getRoot().getContext());
            }
        }

        if (dirty7 != 0L) {
            ViewBindings.loadImage(avatar, uiStateAvatarData, null);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(phoneText, uiStatePhoneTextString);
            // Each show flag drives a divider together with its row, so a section and its
            // separator appear and disappear together.
            ViewBindings.setVisible(cacheSizeDivider, uiStateShowWechat);
            ViewBindings.setVisible(clearContainer, uiStateShowWechat);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(accountText, uiStateWechatTextString);
            ViewBindings.setVisible(accountDivider, uiStateShowGoogle);
            ViewBindings.setVisible(feedbackRow, uiStateShowGoogle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(aboutText, uiStateGoogleTextString);
            ViewBindings.setVisible(aboutDivider, uiStateShowPwdItem);
            ViewBindings.setVisible(shareRow, uiStateShowPwdItem);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(versionText, pwdValueString);
            ViewBindings.setVisible(profileCard, uiStateShowEmailPwdLayout);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(termsText, uiStateEmailTextString);
            ViewBindings.setVisible(termsDivider, uiStateShowPhone);
            ViewBindings.setVisible(contactRow, uiStateShowPhone);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(nameText, uiStateUsernameString);
        }

        // Click listeners are attached only on the initial full bind
        if ((dirty & 4L) != 0L) {
            // The pairing of row to listener id is fixed: container gets 9 (logout), cacheRow 1
            // (avatar), clearRow 4 (PHONE account), accountRow 5 (WECHAT), aboutRow 6 (GOOGLE),
            // helpRow 7 (password item), logoutRow 8 (cancel account), privacyRow 2 (user name)
            // and termsRow 3 (email item).
            ViewBindings.setClickListener(container, shareClickListener);
            ViewBindings.setClickListener(cacheRow, accountClickListener);
            ViewBindings.setClickListener(clearRow, aboutClickListener);
            ViewBindings.setClickListener(accountRow, feedbackClickListener);
            ViewBindings.setClickListener(aboutRow, aboutClickListener2);
            ViewBindings.setClickListener(helpRow, helpClickListener);
            ViewBindings.setClickListener(logoutRow, logoutClickListener);
            ViewBindings.setClickListener(privacyRow, cacheClickListener);
            ViewBindings.setClickListener(termsRow, termsClickListener);
        }

    }

    // Dispatches a click by the id its listener was created with
    @Override
    public final void onItemClick(int sourceId, View view) {
        // Every case reads this.mViewModel at click time, so a click before setViewModel, or after
        // it is cleared, does nothing.
        SettingsViewModel model;
        LiveData uiStateData;
        Function1 onClick;
        SettingProfileUiState uiState;
        Object result;
        switch(sourceId) {
            case 1:
                model = this.mViewModel;
                if (model != null) {
                    model.onClickAvatar();
                }
                break;
            case 2:
                model = this.mViewModel;
                if (model != null) {
                    model.onClickUserName();
                }
                break;
            case 3:
                model = this.mViewModel;
                if (model != null) {
                    // The callback comes from the LiveData's current value at click time, not from
                    // the last bound state. A null anywhere along the chain makes the click do
                    // nothing.
                    uiStateData = model.getUiStateLive();
                    if (uiStateData != null) {
                        uiState = (SettingProfileUiState)uiStateData.getValue();
                        if (uiState != null) {
                            onClick = uiState.getOnClickEmailItem();
                            if (onClick != null) {
                                // The returned Unit is not used here.
                                result = onClick.invoke(this.getRoot().getContext());
                            }
                        }
                    }
                }
                break;
            case 4:
                model = this.mViewModel;
                if (model != null) {
                    // Ids 4, 5 and 6 share onClickAccount and differ only in the fixed type string
                    // passed with the root context.
                    model.onClickAccount("PHONE", this.getRoot().getContext());
                }
                break;
            case 5:
                model = this.mViewModel;
                if (model != null) {
                    model.onClickAccount("WECHAT", this.getRoot().getContext());
                }
                break;
            case 6:
                model = this.mViewModel;
                if (model != null) {
                    model.onClickAccount("GOOGLE", this.getRoot().getContext());
                }
                break;
            case 7:
                model = this.mViewModel;
                if (model != null) {
                    uiStateData = model.getUiStateLive();
                    if (uiStateData != null) {
                        uiState = (SettingProfileUiState)uiStateData.getValue();
                        if (uiState != null) {
                            onClick = uiState.getOnClickPwdItem();
                            if (onClick != null) {
                                result = onClick.invoke(this.getRoot().getContext());
                            }
                        }
                    }
                }
                break;
            case 8:
                model = this.mViewModel;
                if (model != null) {
                    model.onClickCancelAccount();
                }
                break;
            case 9:
                model = this.mViewModel;
                if (model != null) {
                    model.onClickLogout();
                }
                break;
            // An id outside 1 to 9 is ignored, so a listener built with a new id needs a matching
            // case here.
            default:
                break;
        }

    }

    static {
        // Leaving both tables null means this layout has no includes and no views that are located
        // by id alone.
        sIncludes = (ViewDataBinding.IncludedLayouts)null;
        sViewsWithIds = (SparseIntArray)null;
    }
}
