/*
 * Binds a profile screen to a ProfileViewModel. Three LiveData sources (a loading flag, a
 * note-entry state and a profile state) drive text, an avatar image and the visibility of rows,
 * and sixteen rows or texts forward clicks to the view model. Each LiveData is registered as a
 * local field, so a change arrives in onFieldChange, sets its dirty bit and schedules a rebind;
 * setViewModel sets its own bit. executeBindings takes and clears the bits under the lock,
 * recomputes only the groups whose bits are set and writes only those views. Clicks go through
 * IndexedClickListener instances that call back onItemClick with a fixed source id.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.page.profile.ProfileViewModel;
import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import profile.ui.NoteItemUiState;
import profile.ui.ProfileUiState;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * Implements ClickCallback so one onItemClick method can serve all sixteen listeners created in
 * the constructor.
 */
public class ProfileBindingImpl extends ProfileBinding implements IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Null, so each of the thirty views is located by its binding tag rather than by view ID.
     */
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final ScrollView scrollRoot;
    /**
     * Held only to clear tags, set visibility or text, or attach click listeners; none of them is
     * exposed outside this class.
     */
    private final LinearLayout layoutAccount;
    private final LinearLayout layoutDiscord;
    private final LinearLayout layoutSettings;
    private final LinearLayout layoutLogout;
    private final View dividerOne;
    private final MaterialCardView cardProfile;
    private final AppCompatTextView textUserName;
    private final View dividerTwo;
    private final LinearLayout layoutFeedback;
    private final LinearLayout layoutAbout;
    private final AppCompatTextView textFeedbackBadge;
    private final LinearLayout layoutSync;
    private final View dividerThree;
    private final LinearLayout layoutCache;
    private final View dividerFour;
    private final LinearLayout layoutBackup;
    private final View dividerFive;
    private final LinearLayout layoutHelp;
    private final LinearLayout layoutPrivacy;
    private final AppCompatTextView textEmail;
    private final AppCompatTextView textPhone;
    private final AppCompatTextView textVersion;
    private final LinearLayout layoutNotify;
    private final View dividerSix;
    private final LinearLayout layoutTheme;
    private final AppCompatTextView textTheme;
    private final LinearLayout layoutLanguage;
    private final LinearLayout layoutExit;

    /**
     * Created once in the constructor and attached in executeBindings only when the full-rebind
     * bit is set.
     */
    private final View.OnClickListener clickPrivacy;
    private final View.OnClickListener clickBackup;
    private final View.OnClickListener clickSync;
    private final View.OnClickListener clickFeedback;
    private final View.OnClickListener clickDiscord;
    private final View.OnClickListener clickLanguage;
    private final View.OnClickListener clickNotify;
    private final View.OnClickListener clickHelp;
    private final View.OnClickListener clickAbout;
    private final View.OnClickListener clickWhatsApp;
    private final View.OnClickListener clickLogout;
    private final View.OnClickListener clickSettings;
    private final View.OnClickListener clickPhone;
    private final View.OnClickListener clickExit;
    private final View.OnClickListener clickTheme;
    private final View.OnClickListener clickAccount;

    // 0x1 loading, 0x2 note entry, 0x4 profile state, 0x8 view model, 0x10 full rebind
    private long mDirtyFlags = -1L;

    /**
     * Public entry point: maps the thirty views of root and hands the array to the private
     * constructor.
     */
    public ProfileBindingImpl(
        DataBindingComponent bindingComponent,
        View root
    ) {
        // Thirty slots match the highest binding index used below, 29.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds));
    }

    private ProfileBindingImpl(
        DataBindingComponent bindingComponent,
        View root,
        Object[] bindings
    ) {
        // Three observed local fields, indexes 0 to 2, match the three LiveData registrations in
        // executeBindings; the avatar view at slot 2 is handed to the superclass.
        super(bindingComponent, root, 3, (ShapeableImageView) bindings[2]);
        this.avatarView.setTag(null);
        this.scrollRoot = (ScrollView) bindings[0];
        this.scrollRoot.setTag(null);
        this.layoutAccount = (LinearLayout) bindings[1];
        this.layoutAccount.setTag(null);
        this.layoutDiscord = (LinearLayout) bindings[10];
        this.layoutDiscord.setTag(null);
        this.layoutSettings = (LinearLayout) bindings[11];
        this.layoutSettings.setTag(null);
        this.layoutLogout = (LinearLayout) bindings[12];
        this.layoutLogout.setTag(null);
        this.dividerOne = (View) bindings[13];
        this.dividerOne.setTag(null);
        this.cardProfile = (MaterialCardView) bindings[14];
        this.cardProfile.setTag(null);
        this.textUserName = (AppCompatTextView) bindings[15];
        this.textUserName.setTag(null);
        this.dividerTwo = (View) bindings[16];
        this.dividerTwo.setTag(null);
        this.layoutFeedback = (LinearLayout) bindings[17];
        this.layoutFeedback.setTag(null);
        this.layoutAbout = (LinearLayout) bindings[18];
        this.layoutAbout.setTag(null);
        this.textFeedbackBadge = (AppCompatTextView) bindings[19];
        this.textFeedbackBadge.setTag(null);
        this.layoutSync = (LinearLayout) bindings[20];
        this.layoutSync.setTag(null);
        this.dividerThree = (View) bindings[21];
        this.dividerThree.setTag(null);
        this.layoutCache = (LinearLayout) bindings[22];
        this.layoutCache.setTag(null);
        this.dividerFour = (View) bindings[23];
        this.dividerFour.setTag(null);
        this.layoutBackup = (LinearLayout) bindings[24];
        this.layoutBackup.setTag(null);
        this.dividerFive = (View) bindings[25];
        this.dividerFive.setTag(null);
        this.layoutHelp = (LinearLayout) bindings[26];
        this.layoutHelp.setTag(null);
        this.layoutPrivacy = (LinearLayout) bindings[27];
        this.layoutPrivacy.setTag(null);
        this.textEmail = (AppCompatTextView) bindings[28];
        this.textEmail.setTag(null);
        this.textPhone = (AppCompatTextView) bindings[29];
        this.textPhone.setTag(null);
        this.textVersion = (AppCompatTextView) bindings[3];
        this.textVersion.setTag(null);
        this.layoutNotify = (LinearLayout) bindings[4];
        this.layoutNotify.setTag(null);
        this.dividerSix = (View) bindings[5];
        this.dividerSix.setTag(null);
        this.layoutTheme = (LinearLayout) bindings[6];
        this.layoutTheme.setTag(null);
        this.textTheme = (AppCompatTextView) bindings[7];
        this.textTheme.setTag(null);
        this.layoutLanguage = (LinearLayout) bindings[8];
        this.layoutLanguage.setTag(null);
        this.layoutExit = (LinearLayout) bindings[9];
        this.layoutExit.setTag(null);
        setRootTag(root);
        // listeners
        this.clickPrivacy = new IndexedClickListener(this, 15);
        // These listeners carry source ids 1 to 16, each used once, and onItemClick switches on
        // that id. The id, not the field name, picks the view model method: for example
        // clickBackup, with id 13, reaches onClickCommunity.
        this.clickBackup = new IndexedClickListener(this, 13);
        this.clickSync = new IndexedClickListener(this, 11);
        this.clickFeedback = new IndexedClickListener(this, 9);
        this.clickDiscord = new IndexedClickListener(this, 6);
        this.clickLanguage = new IndexedClickListener(this, 4);
        this.clickNotify = new IndexedClickListener(this, 2);
        this.clickHelp = new IndexedClickListener(this, 14);
        this.clickAbout = new IndexedClickListener(this, 12);
        this.clickWhatsApp = new IndexedClickListener(this, 10);
        this.clickLogout = new IndexedClickListener(this, 8);
        this.clickSettings = new IndexedClickListener(this, 7);
        this.clickPhone = new IndexedClickListener(this, 16);
        this.clickExit = new IndexedClickListener(this, 5);
        this.clickTheme = new IndexedClickListener(this, 3);
        this.clickAccount = new IndexedClickListener(this, 1);
        // Runs after the listeners exist, because the first rebind attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 alone is enough for a full pass, because every section mask in executeBindings
            // includes it.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any bit still set means executeBindings has not yet consumed a change.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Local field 1: a change of the note-entry value (fieldId 0) sets 0x2 and returns true so the
     * binding schedules a rebind; any other fieldId is ignored.
     */
    private boolean onChangeUserState(LiveData<NoteItemUiState> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    /**
     * Local field 2, the profile state, sets 0x4 on a value change.
     */
    private boolean onChangeFeedbackState(LiveData<ProfileUiState> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Local field 0, the loading flag, sets 0x1 on a value change.
     */
    private boolean onChangeLoading(LiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The case number is the slot passed to updateLiveDataRegistration, so reordering
        // registrations means reordering these cases too.
        switch (localFieldId) {
            case 0 :
                return onChangeLoading((LiveData<Boolean>) object, fieldId);
            case 1 :
                return onChangeUserState((LiveData<NoteItemUiState>) object, fieldId);
            case 2 :
                return onChangeFeedbackState((LiveData<ProfileUiState>) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Variable id 45 is the only one accepted; any other id returns false.
        if (45 == variableId) {
            setViewModel((ProfileViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
        switch (sourceId) {
            case 1: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickAvatar();
                }
                break;
            }
            case 2: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickWebUrl();
                }
                break;
            }
            case 3: {
                // Reads the current note-entry value at click time rather than a bound copy. If
                // the LiveData, its value or its click action is missing, the click is ignored,
                // and the action's Unit result is discarded.
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    LiveData<NoteItemUiState> viewModelNoteEntry = viewModel.getNoteEntry();
                    if (viewModelNoteEntry != null) {
                        NoteItemUiState userData = viewModelNoteEntry.getValue();
                        if (userData != null) {
                            Function0<Unit> onItemClickAction = userData.getOnItemClickAction();
                            if (onItemClickAction != null) {
                                Unit vmOnClickInfo = onItemClickAction.invoke();
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    // Passes the root view's context, as do cases 5 and 11 to 14.
                    viewModel.onClickMyBadge(getRoot().getContext());
                }
                break;
            }
            case 5: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickMyVoices(getRoot().getContext());
                }
                break;
            }
            case 6: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickInviteFriends();
                }
                break;
            }
            case 7: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickAbout();
                }
                break;
            }
            case 8: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickFeedBack();
                }
                break;
            }
            case 9: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickShareApp();
                }
                break;
            }
            case 10: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickSettings();
                }
                break;
            }
            case 11: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    // Cases 11 to 14 share onClickCommunity and differ only in the fixed key
                    // string passed with the context.
                    viewModel.onClickCommunity(getRoot().getContext(), "discord");
                }
                break;
            }
            case 12: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickCommunity(getRoot().getContext(), "telegram");
                }
                break;
            }
            case 13: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickCommunity(getRoot().getContext(), "whatsapp");
                }
                break;
            }
            case 14: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickCommunity(getRoot().getContext(), "qq");
                }
                break;
            }
            case 15: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickCopyWebVersion();
                }
                break;
            }
            case 16: {
                ProfileViewModel viewModel = this.mViewModel;
                if (viewModel != null) {
                    viewModel.onClickUserId();
                }
                break;
            }
            default:
                break;
        }
    }

    public void setViewModel(ProfileViewModel ViewModel) {
        // Stores the model first so the rebind scheduled below reads it. Bit 0x8 is part of every
        // data section mask, so replacing the model recomputes all data sections but does not
        // reattach listeners.
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        // Property id 45 matches the id setVariable accepts.
        notifyPropertyChanged(45);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;
        synchronized (this) {
            // Taking and clearing the bits in one locked step means a change that lands during
            // this pass sets new bits and schedules another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        ProfileViewModel viewModel = this.mViewModel;
        // A skipped section's defaults are never written, because each write block below is
        // guarded by the same mask as its read block.
        boolean viewModelLoading = false;
        boolean userDataGetShowTotalNoteCount = false;
        CharSequence userDataNoteCountResolveContextGetContext = null;
        ImageResData userHeaderGetAvatarData = null;
        boolean hasFeedbackReplies = false;
        String feedbackRepliesText = null;
        boolean showSettingItem = false;
        boolean showAppUpgradeHint = false;
        boolean showInviteCodeEntry = false;
        CharSequence userIdText = null;
        CharSequence usernameText = null;
        CharSequence webVersionUrlText = null;
        // 0x1f is the union of all five bits. Each inner mask combines one LiveData bit with 0x8
        // and 0x10, so 0x19 covers loading, 0x1a the note entry and 0x1c the profile state.
        if ((dirtyFlags & 0x1fL) != 0) {
            if ((dirtyFlags & 0x19L) != 0) {
                LiveData<Boolean> viewModelGetLoading = null;
                if (viewModel != null) {
                    // read viewModel.getLoading
                    viewModelGetLoading = viewModel.getLoading();
                }
                // Registering at slot 0 replaces an earlier LiveData, so a new view model stops
                // updates from the old one, and null removes the registration. safeUnbox then
                // turns a missing LiveData or null value into false.
                updateLiveDataRegistration(0, viewModelGetLoading);
                // read safeUnbox(viewModel.getLoading.getValue())
                viewModelLoading = safeUnbox(viewModelGetLoading != null ? viewModelGetLoading.getValue() : null);
            }
            if ((dirtyFlags & 0x1aL) != 0) {
                LiveData<NoteItemUiState> userData = null;
                if (viewModel != null) {
                    // read viewModel.getNoteEntry
                    userData = viewModel.getNoteEntry();
                }
                // Slot 1 pairs with case 1 in onFieldChange; with no value, showTotalNoteCount
                // stays false and the count text stays null.
                updateLiveDataRegistration(1, userData);
                NoteItemUiState noteEntry = null;
                if (userData != null) {
                    noteEntry = userData.getValue();
                }
                TextSpec userDataGetTotalNoteCount = null;
                if (noteEntry != null) {
                    userDataGetShowTotalNoteCount = noteEntry.getShowTotalNoteCount();
                    userDataGetTotalNoteCount = noteEntry.getTotalNoteCount();
                }
                // The count text is resolved against the root view's context, so it follows that
                // context's resources; a null TextSpec leaves the text null.
                if (userDataGetTotalNoteCount != null) {
                    userDataNoteCountResolveContextGetContext = userDataGetTotalNoteCount.resolve(getRoot().getContext());
                }
            }
            if ((dirtyFlags & 0x1cL) != 0) {
                LiveData<ProfileUiState> feedbackState = null;
                if (viewModel != null) {
                    // read viewModel.getProfileLiveData
                    feedbackState = viewModel.getProfileLiveData();
                }
                // Slot 2 pairs with case 2 in onFieldChange. With no view model or value, every
                // flag stays false, the count stays 0 and all texts stay null, so every visibility
                // flag in this section is passed as false.
                updateLiveDataRegistration(2, feedbackState);
                ProfileUiState profileState = null;
                if (feedbackState != null) {
                    profileState = feedbackState.getValue();
                }
                TextSpec userId = null;
                TextSpec username = null;
                TextSpec webVersionUrl = null;
                int feedbackUnreadCount = 0;
                // All eight profile values come from one snapshot of the LiveData value, so the
                // views in this section never mix two states.
                if (profileState != null) {
                    userId = profileState.getUserId();
                    userHeaderGetAvatarData = profileState.getAvatarData();
                    showInviteCodeEntry = profileState.getShowInviteCodeEntry();
                    showAppUpgradeHint = profileState.getShowAppUpgradeHint();
                    username = profileState.getUsername();
                    showSettingItem = profileState.getShowSettingItem();
                    feedbackUnreadCount = profileState.getFeedbackUnreadCount();
                    webVersionUrl = profileState.getWebVersionUrl();
                }
                userIdText = userId != null ? userId.resolve(getRoot().getContext()) : null;
                // The replies string is formatted with the count even when it is 0. The count
                // affects visibility only through hasFeedbackReplies: for example, 3 gives true
                // and 0 gives false for dividerOne and cardProfile.
                feedbackRepliesText = textUserName.getResources()
                        .getString(com.solviria.app.resource.R.string.str_feedback_new_replies, feedbackUnreadCount);
                hasFeedbackReplies = feedbackUnreadCount > 0;
                usernameText = username != null ? username.resolve(getRoot().getContext()) : null;
                if (webVersionUrl != null) {
                    webVersionUrlText = webVersionUrl.resolve(getRoot().getContext());
                }
            }
        }
        // Profile-state outputs: the avatar image, the replies text and its card, the flag-driven
        // rows and three resolved texts.
        if ((dirtyFlags & 0x1cL) != 0) {
            ViewBindings.loadImage(this.avatarView, userHeaderGetAvatarData, null);
            ViewBindings.setVisible(this.dividerOne, hasFeedbackReplies);
            ViewBindings.setVisible(this.cardProfile, hasFeedbackReplies);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textUserName, feedbackRepliesText);
            ViewBindings.setVisible(this.dividerTwo, showSettingItem);
            ViewBindings.setVisible(this.layoutFeedback, showSettingItem);
            ViewBindings.setVisible(this.textFeedbackBadge, showAppUpgradeHint);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textEmail, webVersionUrlText);
            // textPhone shows the resolved user id and, from the listener block below, also reacts
            // to clicks with source id 16.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textPhone, userIdText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textVersion, usernameText);
            ViewBindings.setVisible(this.layoutNotify, showInviteCodeEntry);
            ViewBindings.setVisible(this.dividerSix, showInviteCodeEntry);
        }
        // Listeners are attached only on a full rebind, since they are final and do not depend on
        // the view model or any LiveData.
        if ((dirtyFlags & 0x10L) != 0) {
            ViewBindings.setClickListener(this.layoutAccount, clickAccount);
            ViewBindings.setClickListener(this.layoutDiscord, clickDiscord);
            ViewBindings.setClickListener(this.layoutSettings, clickSettings);
            ViewBindings.setClickListener(this.layoutLogout, clickLogout);
            ViewBindings.setClickListener(this.layoutFeedback, clickFeedback);
            ViewBindings.setClickListener(this.layoutAbout, clickWhatsApp);
            ViewBindings.setClickListener(this.layoutSync, clickSync);
            ViewBindings.setClickListener(this.layoutCache, clickAbout);
            ViewBindings.setClickListener(this.layoutBackup, clickBackup);
            ViewBindings.setClickListener(this.layoutHelp, clickHelp);
            ViewBindings.setClickListener(this.layoutPrivacy, clickPrivacy);
            ViewBindings.setClickListener(this.textPhone, clickPhone);
            ViewBindings.setClickListener(this.layoutNotify, clickNotify);
            ViewBindings.setClickListener(this.layoutTheme, clickTheme);
            ViewBindings.setClickListener(this.layoutLanguage, clickLanguage);
            ViewBindings.setClickListener(this.layoutExit, clickExit);
        }
        // Six rows and dividers share the loading flag, so with loading false all six are passed
        // false.
        if ((dirtyFlags & 0x19L) != 0) {
            ViewBindings.setVisible(this.layoutSync, viewModelLoading);
            ViewBindings.setVisible(this.dividerThree, viewModelLoading);
            ViewBindings.setVisible(this.layoutCache, viewModelLoading);
            ViewBindings.setVisible(this.dividerFour, viewModelLoading);
            ViewBindings.setVisible(this.layoutBackup, viewModelLoading);
            ViewBindings.setVisible(this.dividerFive, viewModelLoading);
        }
        // textTheme takes both its visibility and its text from the note entry. A loading-only
        // change (0x1) skips this block, since 0x1 & 0x1a is 0.
        if ((dirtyFlags & 0x1aL) != 0) {
            ViewBindings.setVisible(this.textTheme, userDataGetShowTotalNoteCount);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textTheme, userDataNoteCountResolveContextGetContext);
        }
    }

}
